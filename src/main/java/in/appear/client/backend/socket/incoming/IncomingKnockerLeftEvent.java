/*
 * Carries only the id of a client, set reflectively and returned unchanged.
 */
package in.appear.client.backend.socket.incoming;

public class IncomingKnockerLeftEvent {
  private String clientId;

  public String getClientId() {
    return clientId;
  }
}
