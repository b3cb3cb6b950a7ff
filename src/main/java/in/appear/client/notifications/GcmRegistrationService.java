/*
 * IntentService that fetches the instance-ID token for the configured sender. Unless the stored
 * flag says the token was already sent, it uploads the token with the stored device credentials.
 * The flag is set to true only in the success callback, so any failed or skipped upload is retried
 * on the next start.
 */
package in.appear.client.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Response;
import com.google.android.gms.iid.InstanceID;

import in.appear.client.R;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import java.io.IOException;

public class GcmRegistrationService extends IntentService {

  private static final String TAG = GcmRegistrationService.class.getName();

  public GcmRegistrationService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      // Locks on the static TAG string, so handling runs in this process fetch the token and check
      // the flag one at a time.
      synchronized (TAG) {
        InstanceID instanceID = InstanceID.getInstance(this);
        String tokenId = instanceID.getToken(getString(R.string.gcm_sender_id),
            "GCM", null);
        LogUtil.print(getClass(), "GCM Registration Token received");

        if (!UserDefaults.isGcmTokenSentToServer()) {
          sendTokenToBackend(tokenId);
        }
      }
    } catch (IOException e) {
      // An IOException from getToken is only logged, and the sent flag keeps its previous value.
      LogUtil.error(GcmRegistrationService.class,
          "Error trying to fetch registrationId: " + e.getMessage());
    }
  }

  private void sendTokenToBackend(String token) {
    DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
    // Without stored credentials nothing is sent and the flag stays false.
    if (deviceCredentials != null) {
      AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);

      apiClient.sendGcmRegistrationId(token, new Response.Listener<String>() {
        @Override public void onResponse(String response) {
          LogUtil.print(GcmRegistrationService.class, "Successfully sent registration id to backend");
          UserDefaults.setGcmTokenSentToServerState(true);
        }
      }, null);
    }
  }
}
