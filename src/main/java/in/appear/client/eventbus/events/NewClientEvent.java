/*
 * Holds a joining client's id and resolves the client from ClientStore at each getClient call. A
 * null id is rejected with NullPointerException, and an empty id is accepted.
 */
package in.appear.client.eventbus.events;

import in.appear.client.model.Client;
import in.appear.client.stores.ClientStore;

/**
 * Notifier that a new Client has joined the CallView.
 */
public class NewClientEvent {

  private final String clientId;

  public NewClientEvent(String clientId) {
    if (clientId == null) {
      throw new NullPointerException("clientId cannot be null");
    }
    this.clientId = clientId;
  }

  public Client getClient() {
    return ClientStore.get().getClient(clientId);
  }
}
