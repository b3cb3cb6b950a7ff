package in.appear.client.eventbus.events;

/**
 * Notifies subscribers that the followers have changed so they can update accordingly
 */
public class FollowersUpdatedEvent {

}
