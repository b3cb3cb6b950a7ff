package in.appear.client.notifications;

import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;

import in.appear.client.R;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;

/**
 * Draws a notification triggered when a new client follows a room
 *
 * Notifications have been marked with individual TAG's so that they can be cancelled individually
 */
class NewFollowerNotificationsManager extends BaseNotificationsManager {
  private static final String TAG = "NewFollowerNotification";

  public void showNewFollowerNotification(RoomName roomName, String clientName) {
    // The RoomName object is formatted through its toString.
    String text = String.format(ApplicationContext.get()
        .getResources()
        .getString(R.string.notification__new_follower), clientName, roomName);
    PendingIntent pIntent = getRoomIntentForRoomName(roomName);

    // No large icon or custom sound is set, so the default sound from the high-priority builder
    // plays.
    NotificationCompat.Builder notification =
        generateHighPriorityNotificationBuilder(roomName.toStringWithSlashPrefix(), text, pIntent);

    // The room name in the tag gives each room its own notification; a new follower replaces the
    // last one.
    postNotification(notification.build(), TAG + roomName);
  }

  private PendingIntent getRoomIntentForRoomName(RoomName roomName) {
    return createRoomIntentFromRoomName(roomName, "New follower");
  }

}
