/*
 * When the instance-ID token is refreshed, clears the token-sent flag and then starts
 * GcmRegistrationService. Because the flag is now false, that service uploads the new token.
 */
package in.appear.client.notifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import in.appear.client.util.UserDefaults;

/**
 * Services for refreshing the GCM token.
 */
public class AIInstanceIdListenerService extends InstanceIDListenerService {
  @Override public void onTokenRefresh() {
    UserDefaults.setGcmTokenSentToServerState(false);
    Intent intent = new Intent(this, GcmRegistrationService.class);
    startService(intent);
  }
}
