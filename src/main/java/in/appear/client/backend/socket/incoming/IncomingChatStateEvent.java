/*
 * A client id and a chat state string, set reflectively and exposed through final getters.
 */
package in.appear.client.backend.socket.incoming;

public class IncomingChatStateEvent {

  private String clientId;
  private String chatState;

  public final String getClientId() {
    return clientId;
  }

  public final String getChatState() {
    return chatState;
  }
}
