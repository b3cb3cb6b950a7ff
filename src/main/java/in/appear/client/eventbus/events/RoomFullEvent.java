package in.appear.client.eventbus.events;

/**
 * Event broadcasted on the event bus when we try to join a room that is full
 */
public class RoomFullEvent {
}
