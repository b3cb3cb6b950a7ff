/*
 * Handles a mute PendingIntent built by BaseNotificationsManager. It reads the roomName and
 * duration extras, then requires a valid room and duration, a stored user ID and stored device
 * credentials. It then sends an analytics event and asks the backend to mute the room for that
 * duration. On success it shows a confirmation toast and hides the room's unread-messages
 * notification; on failure it logs the error and shows an error toast.
 */
package in.appear.client.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.appear.client.R;
import in.appear.client.analytics.AIAnalytics;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import org.json.JSONObject;

/**
 * Service that will handle mute actions outside of the app context
 */
public class MuteHandlerService extends IntentService {
  public MuteHandlerService() {
    super("MuteHandlerService");
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String passedRoomName = intent.getStringExtra("roomName");
      // A missing duration extra reads as 0, which passes the negative check below and is sent as
      // 0.
      int duration = intent.getIntExtra("duration", 0);

      // A null or empty room name and a negative duration are only logged; the user sees no toast.
      if (TextUtils.isEmpty(passedRoomName)) {
        LogUtil.error(getClass(), "Intent extras roomName cannot be null");
      } else if (duration < 0) {
        LogUtil.error(getClass(), "Intent extras duration cannot be a negative value");
      } else {

        String userId = UserDefaults.getUserId();
        if (TextUtils.isEmpty(userId)) {
          // Only a missing user ID is reported to the user with a toast.
          makeToastWithText(getString(R.string.error__could_not_find_user_on_device));
        } else {
          DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
          if (deviceCredentials == null) {
            LogUtil.error(getClass(), "DeviceCredentials was null");
          } else {

            // The analytics event is sent before the request, so it is counted even when muting
            // fails.
            sendAnalyticsEvent();

            final RoomName roomName = new RoomName(passedRoomName);
            AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
            apiClient.muteRoom(roomName, duration, new Response.Listener<JSONObject>() {
              @Override public void onResponse(JSONObject response) {
                makeToastWithText(getString(R.string.notifications__mute_followed_room));
                // Hides the unread-messages notification of the room that was muted, matched by
                // the same RoomName.
                NotificationsManager.getInstance().hideNumberOfUnreadMessagesNotification(roomName);
              }
            }, new Response.ErrorListener() {
              @Override public void onErrorResponse(VolleyError error) {
                LogUtil.error(getClass(), "Error from mute room endpoint: " + error.getMessage());
                makeToastWithText(getString(R.string.error__room_cannot_be_muted));
              }
            });
          }
        }
      }
    }
  }

  private void sendAnalyticsEvent() {
    ((AIAnalytics) getApplicationContext()).sendMutedNotifications();
  }

  private void makeToastWithText(String text) {
    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
  }
}
