/*
 * Shared helpers for the notification managers: they build default and high-priority
 * NotificationCompat builders, post and cancel notifications by tag, resolve raw-resource sound
 * URIs, and create PendingIntents that open a room or call MuteHandlerService. Every notification
 * uses the same ID, 1, so only the tag tells them apart. Posting again with the same tag replaces
 * the earlier notification, and hideNotification needs that exact tag. Subclasses build with one
 * of the generate methods, adjust the builder, then post.
 */
package in.appear.client.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import in.appear.client.R;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.UserDefaults;

class BaseNotificationsManager {
  /**
   * Decoded once when the class is loaded, through ApplicationContext.get(), so the application
   * context must be available before any manager is first used.
   */
  protected static final Bitmap LARGE_ICON = BitmapFactory.decodeResource(
      ApplicationContext.get().getResources(),
      R.drawable.ic_launcher);
  private static final int NOTIFICATION_ID = 1;
  private static final Uri NOTIFICATION_SOUND = RingtoneManager.getDefaultUri(
      RingtoneManager.TYPE_NOTIFICATION);
  /**
   * Follows Android's pattern format, which starts with a delay: wait 100 ms, vibrate 100 ms, wait
   * 100 ms, vibrate 100 ms, with no repeat.
   */
  private static final long[] VIBRATION_PATTERN = {100, 100, 100, 100};
  private static final int LED_OFF_MILLISECONDS = 1000;

  // 3 600 000 millis = 1 hour
  private static final int ONE_HOUR_IN_MILLISECONDS = 3600000;

  // 28 800 000 millis = 8 hours
  private static final int EIGHT_HOURS_IN_MILLISECONDS = 28800000;

  protected NotificationCompat.Builder generateHighPriorityNotificationBuilder(String title,
      String text, PendingIntent pIntent) {
    int lightColor = ApplicationContext.get().getResources().getColor(R.color.ai_pink);
    // Starts from the default builder, so title, text, colour, content intent and local-only come
    // from there.
    NotificationCompat.Builder notification =
        generateDefaultNotificationBuilder(title, text, pIntent);
    // The LED stays on for an hour, then off for a second, per cycle. Callers that call setSound
    // again replace this sound, because the last call wins.
    notification.setPriority(NotificationCompat.PRIORITY_HIGH)
        .setSound(NOTIFICATION_SOUND)
        .setVibrate(VIBRATION_PATTERN)
        .setLights(lightColor,
            ONE_HOUR_IN_MILLISECONDS,
            LED_OFF_MILLISECONDS)
        .setAutoCancel(true);
    return notification;
  }

  protected NotificationCompat.Builder generateDefaultNotificationBuilder(String title,
      String text, PendingIntent pIntent) {
    // Used as the accent colour of the small icon and notification.
    int bgColour = ApplicationContext.get().getResources().getColor(R.color.ai_pink);
    return new NotificationCompat.Builder(ApplicationContext.get())
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(text)
        .setTicker(text)
        .setColor(bgColour)
        .setContentIntent(pIntent)
        .setLocalOnly(true);
  }

  protected void postNotification(Notification notification, String notificationTag) {
    ((NotificationManager) ApplicationContext.get().getSystemService(Context.NOTIFICATION_SERVICE))
        .notify(notificationTag, NOTIFICATION_ID, notification);
  }

  protected void hideNotification(String notificationTag) {
    ((NotificationManager) ApplicationContext.get().getSystemService(Context.NOTIFICATION_SERVICE))
        .cancel(notificationTag, NOTIFICATION_ID);
  }

  protected Uri getSoundUri(int resource) {
    return Uri.parse("android.resource://" + ApplicationContext.get().getPackageName() + "/"
        + resource);
  }

  protected PendingIntent createRoomIntentFromRoomName(RoomName roomName, String analyticsLabel) {
    Intent roomIntent = new Intent(ApplicationContext.get(), AppearInRoomActivity.class);
    // The activity gets the room name without the slash, plus an analytics label under the key
    // "analyticsLabel".
    roomIntent.putExtra("roomName", roomName.toStringWithoutSlashPrefix());
    roomIntent.putExtra("analyticsLabel", analyticsLabel);
    // The action includes the current time, so each intent differs from earlier ones. Identical
    // intents would return an existing PendingIntent, and with FLAG_ONE_SHOT one that was already
    // used could no longer fire.
    roomIntent.setAction(roomName.toStringWithSlashPrefix() + System.currentTimeMillis());
    return PendingIntent.getActivity(ApplicationContext.get(), 0, roomIntent,
        PendingIntent.FLAG_ONE_SHOT);
  }

  protected void generateMuteIntents(RoomName roomName, NotificationCompat.Builder notification) {
    String userId = UserDefaults.getUserId();
    // Mute actions are added only when a user ID is stored; otherwise the builder is left
    // unchanged, as MuteHandlerService would reject the request anyway.
    if (!TextUtils.isEmpty(userId)) {
      PendingIntent oneHourMuteIntent =
          getMuteActionForDuration(roomName, ONE_HOUR_IN_MILLISECONDS);
      PendingIntent eightHoursMuteIntent =
          getMuteActionForDuration(roomName, EIGHT_HOURS_IN_MILLISECONDS);

      String muteForAnHourLabel =
          ApplicationContext.get().getResources().getString(R.string.notifications__mute__one_hour);
      String muteForEightHoursLabel = ApplicationContext.get()
          .getResources()
          .getString(R.string.notifications__mute__eight_hours);

      notification.addAction(R.drawable.ic_notifications_off_black_24dp, muteForAnHourLabel,
          oneHourMuteIntent);
      notification.addAction(R.drawable.ic_notifications_off_black_24dp, muteForEightHoursLabel,
          eightHoursMuteIntent);
    }
  }

  private PendingIntent getMuteActionForDuration(RoomName roomName, int durationInMillis) {
    Intent muteIntent = new Intent(ApplicationContext.get(), MuteHandlerService.class);
    // The room name is sent with its slash prefix, and MuteHandlerService builds a RoomName from
    // this string.
    muteIntent.putExtra("roomName", roomName.toStringWithSlashPrefix());
    muteIntent.putExtra("duration", durationInMillis);
    // The action joins room and duration, e.g. "/myroom" + 3600000 gives "/myroom3600000". The
    // one-hour and eight-hour actions therefore stay separate PendingIntents even though they
    // share request code 10000, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
    muteIntent.setAction(roomName.toStringWithSlashPrefix() + durationInMillis);
    return PendingIntent.getService(ApplicationContext.get(), 10000, muteIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
