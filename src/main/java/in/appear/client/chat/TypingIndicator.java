package in.appear.client.chat;

import android.os.Handler;

import in.appear.client.backend.socket.outgoing.OutgoingChatStateEvent;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.ChatStateEvent;

/**
 * Keep track of the clients current {@link OutgoingChatStateEvent.ChatState}
 */
public class TypingIndicator {
  /**
   * Milliseconds, as postDelayed expects.
   */
  private static final int TIMEOUT_TIME = 5000;
  private final Runnable chatStateTimeout = new Runnable() {
    @Override public void run() {
      setState(OutgoingChatStateEvent.CHAT_STATE__INACTIVE);
    }
  };
  @OutgoingChatStateEvent.ChatState
  private int currentChatState = OutgoingChatStateEvent.CHAT_STATE__INACTIVE;
  /**
   * Handler() binds to the constructing thread's looper, so the timeout runs on that thread.
   */
  private final Handler timeoutHandler = new Handler();

  public void setState(@OutgoingChatStateEvent.ChatState int chatState) {
    // Typing falls back to inactive after the timeout
    if (chatState == OutgoingChatStateEvent.CHAT_STATE__TYPING) {
      // Every typing call restarts the timer, so the fallback to inactive fires 5000 ms after the
      // last one.
      startTimeout();
    }
    // Posts only on a real change, so repeated typing calls do not flood the bus.
    if (chatState != currentChatState) {
      currentChatState = chatState;
      ChatStateEvent event = new ChatStateEvent(chatState);
      EventBus.postOnUiThread(event);
    }
  }

  private void startTimeout() {
    timeoutHandler.removeCallbacks(chatStateTimeout);
    timeoutHandler.postDelayed(chatStateTimeout, TIMEOUT_TIME);
  }
}
