package in.appear.client.eventbus.events;

import in.appear.client.model.Room;

/**
 * Event broadcasted on the event bus when you have entered a room.
 */
public class RoomJoinedEvent {

    private final Room room;

    /**
     * Holds the joined room as given; null is not rejected here.
     */
    public RoomJoinedEvent(Room room) {
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }
}
