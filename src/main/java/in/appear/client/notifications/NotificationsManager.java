/*
 * Single entry point for showing and hiding the app's notifications. Each public method checks its
 * inputs and then delegates to one of five specialised managers owned by the eagerly created
 * singleton. Invalid input is logged by the field checks and the call is dropped without throwing.
 * Hide calls are passed through with no checks.
 */
package in.appear.client.notifications;

import android.text.TextUtils;

import in.appear.client.ui.util.RoomName;
import in.appear.client.util.LogUtil;

public class NotificationsManager {

    /**
     * Created when the class loads, so getInstance needs no null check or locking.
     */
    private static final NotificationsManager ourInstance = new NotificationsManager();

    private final NumberOfUnreadMessagesNotificationsManager numberOfUnreadMessagesNotificationsManager = new NumberOfUnreadMessagesNotificationsManager();
    private final InRoomNotificationsManager inRoomNotificationsManager = new InRoomNotificationsManager();
    private final NewClientNotificationsManager newClientNotificationsManager = new NewClientNotificationsManager();
    private final KnockNotificationsManager knockNotificationsManager = new KnockNotificationsManager();
    private final NewFollowerNotificationsManager newFollowerNotificationsManager = new NewFollowerNotificationsManager();

    public static NotificationsManager getInstance() {
        return ourInstance;
    }

    private NotificationsManager() { }

    public void showNumberOfUnreadMessagesNotification(RoomName roomName, int numberOfUnreadMessages) {
        // A null room or a negative count stops the call here, so the delegate never sees them.
        if (inputsAreValid(roomName, numberOfUnreadMessages)) {
            numberOfUnreadMessagesNotificationsManager.showNumberOfUnreadMessagesNotification(roomName, numberOfUnreadMessages);
        }
    }

    /**
     * Used once the room's notifications are muted from one of this notification's actions.
     */
    public void hideNumberOfUnreadMessagesNotification(RoomName roomName) {
        // The room name is passed on unchecked, unlike the show methods.
        numberOfUnreadMessagesNotificationsManager.hideNumberOfUnreadMessagesNotification(roomName);
    }

    public void hideInRoomNotification() { inRoomNotificationsManager.hideInRoomNotification(); }

    /**
     * Only the room is required here; there is no second field to validate.
     */
    public void showInRoomNotification(RoomName roomName) {
        if (roomName != null) {
            inRoomNotificationsManager.showInRoomNotification(roomName);
        }
    }

    public void showNewClientNotification(RoomName roomName, String displayName) {
        if (inputsAreValid(roomName, displayName)) {
            newClientNotificationsManager.showNewClientNotification(roomName, displayName);
        }
    }

    public void showKnockNotification(RoomName roomName, String displayName) {
        if (inputsAreValid(roomName, displayName)) {
            knockNotificationsManager.showKnockNotification(roomName, displayName);
        }
    }

    public void showNewFollowerNotification(RoomName roomName, String displayName) {
        if (inputsAreValid(roomName, displayName)) {
            newFollowerNotificationsManager.showNewFollowerNotification(roomName, displayName);
        }
    }

    /**
     * Base check shared by the overloads below; each one chains it first, so a null room fails
     * before any field is looked at.
     */
    private boolean inputsAreValid(RoomName roomName) {
        return roomName != null;
    }

    private boolean inputsAreValid(RoomName roomName, String displayName) {
        // The && short-circuits, so a null room skips the displayName check and logs nothing.
        return inputsAreValid(roomName) && fieldIsValid(displayName, "displayName");
    }

    private boolean inputsAreValid(RoomName roomName, int numberOfUnreadMessages) {
        return inputsAreValid(roomName) && fieldIsValid(numberOfUnreadMessages, "numberOfUnreadMessages");
    }

    private boolean inputsAreValid(RoomName roomName, String displayName, String message) {
        return inputsAreValid(roomName, displayName) && fieldIsValid(message, "message");
    }

    /**
     * TextUtils.isEmpty treats both null and "" as invalid, so either case logs and returns false.
     */
    private boolean fieldIsValid(String field, String fieldName) {
        if (TextUtils.isEmpty(field)) {
            LogUtil.error(getClass(), fieldName + " cannot be null or empty");
            return false;
        }

        return true;
    }

    /**
     * Zero is accepted and -1 is rejected, so a count of 0 still reaches the unread-messages
     * notification.
     */
    private boolean fieldIsValid(int field, String fieldName) {
        if (field < 0) {
            LogUtil.error(getClass(), fieldName + " cannot be negative");
            return false;
        }

        return true;
    }
}
