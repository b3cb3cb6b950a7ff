/*
 * A client id and a timestamp string, set reflectively. The final getters cannot be overridden.
 */
package in.appear.client.backend.socket.incoming;

public class IncomingChatReadStateEvent {

  private String clientId;
  private String timestamp;

  public final String getClientId() {
    return clientId;
  }

  public final String getTimestamp() {
    return timestamp;
  }
}
