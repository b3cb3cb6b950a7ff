/*
 * Wraps the history list of chat messages, which getMessages returns as-is.
 */
package in.appear.client.model;

import java.util.List;

public class ChatHistory {

    private List<ChatMessage> history;

    public List<ChatMessage> getMessages() {
        return history;
    }

}
