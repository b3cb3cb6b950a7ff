package in.appear.client.notifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import in.appear.client.R;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;

/**
 * Draws a notification used to signal the user that the app is broadcasting and to allow
 * controlling appear.in while the app is in the background
 *
 * Notifications have been marked with individual TAG's so that they can be cancelled individually
 */
class InRoomNotificationsManager extends BaseNotificationsManager {
  /**
   * A fixed tag means there is one in-room notification at a time; showing it again replaces it.
   */
  private static final String TAG = "InRoomNotifications";

  public void showInRoomNotification(RoomName roomName) {
    String title = String.format(ApplicationContext.get()
        .getResources()
        .getString(R.string.notification__in_room_title), roomName.toStringWithoutSlashPrefix());
    String text = ApplicationContext.get().getResources().getString(R.string.notification__in_room);
    PendingIntent pIntent  = getInRoomIntent(roomName);

    NotificationCompat.Builder notification = generateDefaultNotificationBuilder(title, text, pIntent);
    // Ongoing, so the user cannot swipe it away while broadcasting. It is removed only through
    // hideInRoomNotification.
    notification.setOngoing(true);

    postNotification(notification.build(), TAG);
  }

  private PendingIntent getInRoomIntent(RoomName roomName) {
    Intent notificationIntent = new Intent(ApplicationContext.get(), AppearInRoomActivity.class);
    notificationIntent.putExtra("roomName", roomName.toStringWithSlashPrefix());
    notificationIntent.putExtra("analyticsLabel", "Broadcasting");

    // CLEAR_TOP with SINGLE_TOP returns to an existing room activity instead of stacking a new
    // one.
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_UPDATE_CURRENT puts this room into a matching PendingIntent the system already holds,
    // so after switching rooms the notification opens the current room.
    return PendingIntent.getActivity(ApplicationContext.get(), 10000, notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public void hideInRoomNotification() {
    hideNotification(TAG);
  }
}
