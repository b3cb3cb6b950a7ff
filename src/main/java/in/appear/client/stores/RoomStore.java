/*
 * Immutable snapshot of the current room's state, kept in a static slot. To change it, callers
 * copy the current store into a Builder, change fields, build, and pass the result to setStore,
 * which swaps the instance and posts a RoomStoreChangedEvent on the UI thread. get() lazily
 * creates an all-default store, and reset() clears the slot so the next get() starts over with
 * defaults.
 */
package in.appear.client.stores;

import android.net.Uri;
import android.support.annotation.NonNull;

import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.RoomStoreChangedEvent;
import in.appear.client.ui.util.RoomName;

public class RoomStore {
    private static RoomStore instance;

    /**
     * Collects field values for a new RoomStore; the copy constructor lets callers change a few
     * fields and keep the rest.
     */
    public static class Builder {
        private RoomName name = null;
        private boolean isClaimed = false;
        private boolean isLocked = false;
        private boolean isFollowEnabled = false;
        private String backgroundImageUrl = null;
        /**
         * Not set explicitly, so it defaults to false like the other flags.
         */
        private boolean isSfuEnabled;

        /**
         * Private, so only code inside RoomStore, namely get(), can start from all defaults.
         */
        private Builder() {
        }

        public Builder(@NonNull RoomStore oldStore) {
            if (oldStore == null) {
                throw new NullPointerException("oldStore cannot be null");
            }

            name = oldStore.name;
            isClaimed = oldStore.isClaimed;
            isLocked = oldStore.isLocked;
            isFollowEnabled = oldStore.isFollowEnabled;
            backgroundImageUrl = oldStore.backgroundImageUrl;
            isSfuEnabled = oldStore.isSfuEnabled;
        }

        public Builder setName(RoomName name) {
            this.name = name;
            return this;
        }

        public Builder setIsClaimed(boolean isClaimed) {
            this.isClaimed = isClaimed;
            return this;
        }

        public Builder setIsLocked(boolean isLocked) {
            this.isLocked = isLocked;
            return this;
        }

        public Builder setIsFollowEnabled(boolean isFollowEnabled) {
            this.isFollowEnabled = isFollowEnabled;
            return this;
        }

        /**
         * A null URI leaves the current value in place, so a background URL copied from the old
         * store cannot be cleared this way.
         */
        public Builder setBackgroundImageUrl(Uri backgroundImageUri) {
            if (backgroundImageUri != null) {
                backgroundImageUrl = backgroundImageUri.toString();
            }
            return this;
        }

        public Builder setIsSfuEnabled(boolean isSfuEnabled) {
            this.isSfuEnabled = isSfuEnabled;
            return this;
        }

        public RoomStore build() {
            return new RoomStore(this);
        }
    }

    private final RoomName name;
    private final boolean isClaimed;
    private final boolean isLocked;
    private final boolean isFollowEnabled;
    private final String backgroundImageUrl;
    private final boolean isSfuEnabled;

    private RoomStore(Builder builder) {
        name = builder.name;
        isClaimed = builder.isClaimed;
        isLocked = builder.isLocked;
        isFollowEnabled = builder.isFollowEnabled;
        backgroundImageUrl = builder.backgroundImageUrl;
        isSfuEnabled = builder.isSfuEnabled;
    }

    @NonNull
    public static RoomStore get() {
        if (instance == null) {
            // No event is posted for this default store; only setStore posts
            // RoomStoreChangedEvent.
            instance = new Builder().build();
        }

        return instance;
    }

    public static void reset() {
        // Does not post an event, so listeners keep their last-seen store until setStore is
        // called.
        instance = null;
    }

    public static void setStore(@NonNull RoomStore newStore) {
        if (newStore == null) {
            throw new NullPointerException("newStore cannot be null");
        }

        instance = newStore;

        // The event carries the new store, so listeners can use it without calling get().
        EventBus.postOnUiThread(new RoomStoreChangedEvent(newStore));
    }

    public RoomName getRoomName() {
        return name;
    }

    public boolean isClaimed() {
        return isClaimed;
    }

    public boolean isLocked() { return isLocked; }

    public boolean isFollowEnabled() { return isFollowEnabled; }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public boolean isSfuEnabled() {
        return isSfuEnabled;
    }
}
