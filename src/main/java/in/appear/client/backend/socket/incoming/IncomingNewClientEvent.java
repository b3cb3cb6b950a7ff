/*
 * A client and a room, set reflectively. Only the client has a getter.
 */
package in.appear.client.backend.socket.incoming;

import in.appear.client.model.Client;
import in.appear.client.model.Room;

public class IncomingNewClientEvent {
  private Client client;
  private Room room;

  public Client getClient() {
    return client;
  }
}
