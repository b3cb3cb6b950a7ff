/*
 * Builds and posts the unread-messages notification for one room, and removes it again. The
 * notification is keyed by TAG plus the room name. Show and hide build that key the same way, so
 * hiding a room targets the notification shown for that room.
 */
package in.appear.client.notifications;

import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;

import in.appear.client.R;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;

class NumberOfUnreadMessagesNotificationsManager extends BaseNotificationsManager {
    private static final String TAG = "NumberOfUnreadMessagesNotification";

    public void showNumberOfUnreadMessagesNotification(RoomName roomName, int numberOfUnreadMessages) {
        // getQuantityString picks the plural form from the second argument and formats the text
        // with the third; for 3 it picks the "other" form with 3 inserted.
        String notificationText = ApplicationContext.get().getResources()
                .getQuantityString(R.plurals.in_room__chat__unread_messages_above_toast, numberOfUnreadMessages,
                        numberOfUnreadMessages);
        PendingIntent roomIntent = createRoomIntentFromRoomName(roomName, "Chat");
        NotificationCompat.Builder builder = generateHighPriorityNotificationBuilder(roomName.toStringWithSlashPrefix(),
                notificationText, roomIntent);
        NotificationCompat.Style style = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(roomName.toStringWithSlashPrefix()).bigText(notificationText);
        // setNumber attaches the same count shown in the text.
        builder.setStyle(style).setNumber(numberOfUnreadMessages).setSound(getSoundUri(R.raw.chat));

        // Adds mute actions for this room to the builder; it must run before build() so the
        // actions are included.
        generateMuteIntents(roomName, builder);

        // String concatenation uses RoomName's toString, so this key depends on that form staying
        // stable.
        postNotification(builder.build(), TAG + roomName);
    }

    public void hideNumberOfUnreadMessagesNotification(RoomName roomName) {
        hideNotification(TAG + roomName);
    }
}
