package in.appear.client.notifications;

import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;

import in.appear.client.R;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;

/**
 * Draws a notification triggered when a new client enters the room the app is broadcasting
 *
 * Notifications have been marked with individual TAG's so that they can be cancelled individually
 */
class NewClientNotificationsManager extends BaseNotificationsManager {
  private static final String TAG = "NewClientNotification";

  public void showNewClientNotification(RoomName roomName, String clientName) {
    // The format receives the client name and the room name with its slash prefix.
    String text = String.format(ApplicationContext.get()
        .getResources()
        .getString(R.string.notification__new_client_joined), clientName, roomName.toStringWithSlashPrefix());
    PendingIntent pIntent = getRoomIntentForRoomName(roomName);

    NotificationCompat.Builder notification =
        generateHighPriorityNotificationBuilder(roomName.toStringWithSlashPrefix(), text, pIntent);
    // The enter sound replaces the default sound set by the high-priority builder.
    notification.setLargeIcon(LARGE_ICON).setSound(getSoundUri(R.raw.enter));

    // The room name in the tag gives each room its own new-client notification. A later join in
    // the same room replaces it.
    postNotification(notification.build(), TAG + roomName);
  }

  private PendingIntent getRoomIntentForRoomName(RoomName roomName) {
    return createRoomIntentFromRoomName(roomName, "New client");
  }

}
