/*
 * Stores only a client id and looks the client up in ClientStore on each getClient call, so
 * subscribers see the store's current state. A null id is rejected, but an empty one is accepted.
 */
package in.appear.client.eventbus.events;

import android.support.annotation.NonNull;

import in.appear.client.model.Client;
import in.appear.client.stores.ClientStore;

/**
 * A client in the room has received new metadata
 */
public class ClientMetadataChangedEvent {
  private final String clientId;

  public ClientMetadataChangedEvent(@NonNull String clientId) {
    if (clientId == null) {
      throw new IllegalArgumentException("clientId can not be null");
    }
    this.clientId = clientId;
  }

  public Client getClient() {
    return ClientStore.get().getClient(clientId);
  }
}
