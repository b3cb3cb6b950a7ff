/*
 * A chat message that counts as valid only while its extra error field is null.
 */
package in.appear.client.backend.socket.incoming;

import in.appear.client.model.ChatMessage;

public class IncomingChatMessageEvent extends ChatMessage {
  private String error;

  public boolean isValid() {
    return this.error == null;
  }
}
