/*
 * Builds the 'enable_video' socket event, sending the flag fixed at construction as "enabled" in
 * the single object of the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'enable_video',
 * eventData: [
 * {
 * enabled: true
 * }
 * ]
 * }
 */
public class OutgoingVideoEnabledEvent extends OutgoingEvent {

    private final boolean enabledState;

    public OutgoingVideoEnabledEvent(boolean enabledState) {
        // The field is final, so toggling video again needs a new event object.
        this.enabledState = enabledState;
    }

    @Override
    public String getName() {
        return "enable_video";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray videoEnabledEvent = new JSONArray();
        try {
            videoEnabledEvent.put(new JSONObject()
                    .put("enabled", enabledState)
            );
        } catch (JSONException je) {
            // On a JSONException the error is logged and an empty array is returned.
            handleJsonException(je);
        }
        return videoEnabledEvent;
    }

}
