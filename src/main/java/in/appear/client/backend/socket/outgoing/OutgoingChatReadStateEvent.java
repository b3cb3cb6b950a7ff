/*
 * Builds the 'chat_read_state' socket event, sending the given read timestamp string as the
 * "timestamp" field of the single object in the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingChatReadStateEvent extends OutgoingEvent {

    private final String chatReadTimestamp;

    public OutgoingChatReadStateEvent(String chatReadTimestamp) {
        // The timestamp is only checked for null; its format is passed through untouched.
        if (chatReadTimestamp == null) {
            throw new IllegalArgumentException("chatReadTimestamp can not be null");
        }

        this.chatReadTimestamp = chatReadTimestamp;
    }

    @Override
    public String getName() {
        return "chat_read_state";
    }

    @Override
    public JSONArray getArguments() {

        JSONArray chatReadStateEvent = new JSONArray();
        try {
            JSONObject chatReadStateValues = new JSONObject()
                    .put("timestamp", chatReadTimestamp);

            chatReadStateEvent.put(chatReadStateValues);
        } catch (JSONException ex) {
            // On a JSONException the error is logged and an empty array is returned.
            handleJsonException(ex);
        }
        return chatReadStateEvent;
    }

}
