/*
 * Carries a remote client's chat state on the event bus. The state string is turned into a
 * typing-indicator View visibility once, at construction, so subscribers can apply it directly.
 */
package in.appear.client.eventbus.events;

import android.view.View;

public class RemoteChatStateEvent {
    private final String clientId;
    private final int typingIndicatorVisibility;

    public RemoteChatStateEvent(String clientId, String chatState) {
        this.clientId = clientId;
        this.typingIndicatorVisibility = visibilityForState(chatState);
    }

    private int visibilityForState(String chatState) {
        // The match is case-insensitive, so "Typing" gives VISIBLE; null or any other state gives
        // GONE.
        return (chatState != null && chatState.equalsIgnoreCase("typing")) ? View.VISIBLE : View.GONE;
    }

    public final String getClientId() {
        return clientId;
    }

    public final int getTypingIndicatorVisibility() {
        return typingIndicatorVisibility;
    }
}
