/*
 * Builds the 'enable_audio' socket event, sending the flag given at construction as the "enabled"
 * field of a single object in the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'enable_audio',
 * eventData: [
 * {
 * enabled: true
 * }
 * ]
 * }
 */
public class OutgoingAudioEnabledEvent extends OutgoingEvent {

    private final boolean enabledState;

    public OutgoingAudioEnabledEvent(boolean enabledState) {
        // The field is final, so each change of the flag needs a new event object.
        this.enabledState = enabledState;
    }

    @Override
    public String getName() {
        return "enable_audio";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray audioEnabledEvent = new JSONArray();
        try {
            audioEnabledEvent.put(new JSONObject()
                    .put("enabled", enabledState)
            );
        } catch (JSONException je) {
            // On a JSONException the error is logged and an empty array is returned instead of
            // throwing.
            handleJsonException(je);
        }
        return audioEnabledEvent;
    }

}
