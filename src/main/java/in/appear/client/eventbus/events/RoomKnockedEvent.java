package in.appear.client.eventbus.events;

import in.appear.client.model.Knocker;

/**
 * Event broadcasted on the event bus when a knocker has knocked
 */
public class RoomKnockedEvent {

    private final Knocker knocker;

    /**
     * Rejects a null knocker so subscribers can call getKnocker() without a null check.
     */
    public RoomKnockedEvent(Knocker knocker) {
        if (knocker == null) {
            throw new IllegalArgumentException("knocker can not be null");
        }
        this.knocker = knocker;
    }

    public Knocker getKnocker() {
        return knocker;
    }
}
