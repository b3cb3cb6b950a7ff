package in.appear.client.eventbus.events;

import in.appear.client.backend.socket.outgoing.OutgoingChatStateEvent;

/**
 * Typically used to toggle the 'X is typing' indicator.
 */
public class ChatStateEvent {

  /**
   * One of the ChatState values. TypingIndicator posts this only when the state changes.
   */
  @OutgoingChatStateEvent.ChatState
  private final int chatState;

  public ChatStateEvent(@OutgoingChatStateEvent.ChatState int chatState) {
    this.chatState = chatState;
  }

  @OutgoingChatStateEvent.ChatState
  public int getChatState() {
    return chatState;
  }
}
