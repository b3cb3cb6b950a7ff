/*
 * Reports a change to a room's lock state on the event bus, with flags for whether setting the
 * lock failed and whether the user started it. getMessage turns those flags into a localized
 * string resource.
 */
package in.appear.client.eventbus.events;

import in.appear.client.R;
import in.appear.client.util.ApplicationContext;

/**
 * Event broadcasted on the event bus when the lock state of a room changes
 */
public class RoomLockedEvent {

    private final boolean isLocked;
    private final boolean wasError;
    private final boolean initiatedByUser;

    /**
     * The one-argument form marks the change as neither an error nor user-initiated.
     */
    public RoomLockedEvent(boolean isLocked) {
        this(isLocked, false, false);
    }

    public RoomLockedEvent(boolean isLocked, boolean wasError, boolean initiatedByUser) {
        this.isLocked = isLocked;
        this.wasError = wasError;
        this.initiatedByUser = initiatedByUser;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean wasError() {
        return wasError;
    }

    public boolean initiatedByUser() {
        return initiatedByUser;
    }

    public String getMessage() {
        String message;
        // An error takes precedence over isLocked, so the generic set-lock error string is
        // returned whatever the lock value is.
        if (wasError) {
            message = ApplicationContext.get().getResources().getString(R.string.error__set_lock);
        } else {
            int stringResId = (isLocked) ? R.string.in_room__set_lock_locked
                                         : R.string.in_room__set_lock_unlocked;
            message = ApplicationContext.get().getResources().getString(stringResId);
        }
        return message;
    }
}
