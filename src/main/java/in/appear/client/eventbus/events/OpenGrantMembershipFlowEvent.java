/*
 * Holds the id of the client to grant membership to. @NonNull is only an annotation, so the
 * explicit check rejects null and empty ids at runtime.
 */
package in.appear.client.eventbus.events;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * Show the grant membership flow
 */
public class OpenGrantMembershipFlowEvent {
  private final String clientId;

  public OpenGrantMembershipFlowEvent(@NonNull String clientId) {
    if (TextUtils.isEmpty(clientId)) {
      throw new IllegalArgumentException("clientId cannot be null or empty");
    }
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }
}
