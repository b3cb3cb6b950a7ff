package in.appear.client.eventbus.events;

import android.support.annotation.NonNull;

import in.appear.client.stores.RoomStore;

/**
 * Event broadcasted on the event bus when the list of rooms has changed
 */
public class RoomStoreChangedEvent {
    private final RoomStore store;

    public RoomStoreChangedEvent(@NonNull RoomStore newStore) {
        if (newStore == null) {
            throw new NullPointerException("newStore cannot be null");
        }
        this.store = newStore;
    }

    public RoomStore getStore() {
        return store;
    }

}
