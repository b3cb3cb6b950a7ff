package in.appear.client.notifications;

import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;

import in.appear.client.R;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;

/**
 * Draws a notification triggered when user knock's in the room the app is broadcasting
 *
 * Notifications have been marked with individual TAG's so that they can be cancelled individually
 */
class KnockNotificationsManager extends BaseNotificationsManager {
  private static final String TAG = "KnockNotification";

  public void showKnockNotification(RoomName roomName, String knockerName) {

    // The RoomName object is formatted through its toString.
    String text = String.format(ApplicationContext.get()
        .getResources()
        .getString(R.string.notification__knock), knockerName, roomName);
    PendingIntent pIntent = getRoomIntentForRoomName(roomName);

    NotificationCompat.Builder notification =
        generateHighPriorityNotificationBuilder(roomName.toStringWithSlashPrefix(), text, pIntent);
    // The knock sound replaces the default sound set by the high-priority builder.
    notification.setLargeIcon(LARGE_ICON).setSound(getSoundUri(R.raw.knock));

    // The room name in the tag gives each room its own knock notification. A new knock in the same
    // room replaces the last one.
    postNotification(notification.build(), TAG + roomName);
  }

  private PendingIntent getRoomIntentForRoomName(RoomName roomName) {
    return createRoomIntentFromRoomName(roomName, "New client");
  }
}
