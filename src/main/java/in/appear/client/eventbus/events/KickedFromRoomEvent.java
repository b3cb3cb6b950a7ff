package in.appear.client.eventbus.events;

/**
 * A client should manually leave the current room, and return to the LobbyView
 */
public class KickedFromRoomEvent {
}
