/*
 * Builds the 'chat_state' socket event from an integer state, mapping it to the string "typing" or
 * "inactive" when the argument array is built.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'chat_state',
 * eventData: [
 * {
 * chatState: 'typing'
 * }
 * ]
 * }
 */
public class OutgoingChatStateEvent extends OutgoingEvent {

    public static final int CHAT_STATE__INACTIVE = 0;
    public static final int CHAT_STATE__TYPING = 1;

    /**
     * Marker annotation for ints meant to be one of the CHAT_STATE__ constants; it performs no
     * checks of its own.
     */
    public @interface ChatState {
    }

    @ChatState
    private final int chatState;

    public OutgoingChatStateEvent(@ChatState int chatState) {
        this.chatState = chatState;
    }

    @Override
    public String getName() {
        return "chat_state";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray chatStateEvent = new JSONArray();
        try {
            chatStateEvent.put(new JSONObject()
                            .put("chatState", chatStateAsString())
            );
        } catch (JSONException je) {
            handleJsonException(je);
        }
        return chatStateEvent;
    }


    /**
     * Maps the stored int to the wire string: 1 gives "typing", 0 gives "inactive", and any other
     * value, say 7, also falls through to "inactive".
     */
    private String chatStateAsString() {
        switch (chatState) {
            case CHAT_STATE__TYPING:
                return "typing";

            case CHAT_STATE__INACTIVE:
                return "inactive";

            default:
                return "inactive";
        }
    }

}
