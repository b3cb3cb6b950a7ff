/*
 * Wraps a list of chat messages and rejects null; ChatLog uses it both for single new messages and
 * for its history.
 */
package in.appear.client.eventbus.events;

import in.appear.client.model.ChatMessage;

import java.util.List;

public class ChatLogEvent {
  private final List<ChatMessage> messages;

  public ChatLogEvent(List<ChatMessage> messages) {
    if (messages == null) {
      throw new IllegalArgumentException("ChatMessages can not be null");
    }
    this.messages = messages;
  }

  public List<ChatMessage> getMessages() {
    return messages;
  }
}
