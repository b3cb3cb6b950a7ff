/*
 * Builds the 'chat_message' socket event from a message text and, if one has arrived on the event
 * bus, a base64 snapshot. The constructor registers the instance with the bus, and
 * receiveChatSnapshot stores the latest ChatSnapshotEvent payload. getArguments reads that field
 * when it is called, so a snapshot posted before that call is added under "avatar".
 */
package in.appear.client.backend.socket.outgoing;

import com.squareup.otto.Subscribe;

import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.ChatSnapshotEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'chat_message',
 * eventData: [
 * {
 * text: "My message text!"
 * }
 * ]
 * }
 */
public class OutgoingChatMessageEvent extends OutgoingEvent {

    private final String messageText;

    /**
     * Null until a snapshot event is received; each later event overwrites it.
     */
    private String base64EncodedSnapshot;

    public OutgoingChatMessageEvent(String messageText) {
        // trim() makes whitespace-only text count as empty, so "   " is refused.
        if (messageText == null || messageText.trim().length() == 0) {
            throw new IllegalArgumentException("messageText can not be null or zero length");
        }
        // Registering here lets snapshot events posted after construction reach this instance.
        EventBus.get().register(this);

        this.messageText = messageText;
    }

    @Override
    public String getName() {
        return "chat_message";
    }

    @Override
    public JSONArray getArguments() {

        JSONArray chatMessageEvent = new JSONArray();
        try {
            JSONObject chatMessageValues = new JSONObject().put("text", messageText);

            // Without a snapshot the object carries only "text".
            if (base64EncodedSnapshot != null) {
                chatMessageValues.put("avatar", base64EncodedSnapshot);
            }

            chatMessageEvent.put(chatMessageValues);
        } catch (JSONException ex) {
            handleJsonException(ex);
        }
        return chatMessageEvent;
    }

    @Subscribe
    public void receiveChatSnapshot(ChatSnapshotEvent chatSnapshot) {
        // A null event clears the stored snapshot, so the next argument array has no "avatar" key.
        base64EncodedSnapshot = chatSnapshot == null ? null : chatSnapshot.getBase64EncodedSnapshot();
    }

}
