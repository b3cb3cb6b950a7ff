/*
 * Carries the id of the client that a menu action targets; construction rejects a null or empty id
 * with IllegalArgumentException.
 */
package in.appear.client.eventbus.events;

import android.text.TextUtils;

/**
 * Client menu action like KICKED, GRANT MEMBERSHIP.
 */
public class ClientActionMenuTriggeredEvent {
  final String clientId;

  public ClientActionMenuTriggeredEvent(String clientId) {
    if (TextUtils.isEmpty(clientId)) {
      throw new IllegalArgumentException("clientId cannot be null or empty");
    }
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }
}
