package in.appear.client.chat;

import com.squareup.otto.Produce;

import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.ChatClearEvent;
import in.appear.client.eventbus.events.ChatLogEvent;
import in.appear.client.model.ChatMessage;
import in.appear.client.util.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts the {@link in.appear.client.model.ChatMessage}'s received during this rooms session to the event bus
 */
public class ChatLog {

  /**
   * The messages received so far, handed out by produceChatHistory to newly registered subscribers.
   */
  private List<ChatMessage> chatHistory = new ArrayList<>();

  public ChatLog() {
    EventBus.get().register(this);
  }

  @SuppressWarnings("unused")
  public void addChatMessage(ChatMessage chatMessage) {
    if (chatMessage != null) {
      // Marks the message as live rather than replayed history before it is posted.
      chatMessage.setIsHistoricMessage(false);
      postNewMessageToEventBus(chatMessage);
    }
  }

  public void clearHistory() {
    chatHistory.clear();
    EventBus.postOnUiThread(new ChatClearEvent());
  }

  private void postNewMessageToEventBus(final ChatMessage chatMessage) {
    // Each live message goes out as its own one-element list, so subscribers handle live and
    // replayed messages through the same ChatLogEvent.
    List<ChatMessage> newMessage = new ArrayList<>();
    newMessage.add(chatMessage);
    ChatLogEvent postEvent = new ChatLogEvent(newMessage);
    EventBus.postOnUiThread(postEvent);
    // Kept after the live post, on the same thread, so that subscribers registering later get it
    // once, as history, which plays no sound and shows no toast.
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        chatMessage.setIsHistoricMessage(true);
        chatHistory.add(chatMessage);
      }
    });
  }

  @Produce
  @SuppressWarnings("unused")
  public ChatLogEvent produceChatHistory() {
    // Otto calls this producer whenever a ChatLogEvent subscriber registers.
    return new ChatLogEvent(new ArrayList<>(chatHistory));
  }
}
