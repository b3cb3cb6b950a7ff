package in.appear.client.eventbus.events;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * Used to communicate if the remote tracks have been removed.
 * Typically used to update GUI elements.
 */
public class RemoteAudioTrackEnabledEvent {
  private final String clientId;
  private final boolean isEnabled;

  public RemoteAudioTrackEnabledEvent(@NonNull String clientId, boolean isEnabled) {
    // Despite @NonNull, null and empty ids are rejected at runtime.
    if (TextUtils.isEmpty(clientId)) {
      throw new IllegalArgumentException("clientId cannot be null or empty");
    }
    this.clientId = clientId;
    // isEnabled is stored as given. Only the id is validated.
    this.isEnabled = isEnabled;
  }

  public String getClientId() {
    return clientId;
  }

  public boolean isEnabled() {
    return isEnabled;
  }
}
