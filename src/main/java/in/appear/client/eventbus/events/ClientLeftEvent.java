/*
 * Reports which client left, by id; construction rejects a null or empty id with
 * IllegalArgumentException.
 */
package in.appear.client.eventbus.events;

import android.text.TextUtils;

/**
 * Notifier that a Client has left the CallView.
 */
public class ClientLeftEvent {
  private final String clientId;

  public ClientLeftEvent(String clientId) {
    if (TextUtils.isEmpty(clientId)) {
      throw new IllegalArgumentException("clientId cannot be null or empty");
    }
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }
}
