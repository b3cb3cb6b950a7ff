/*
 * Builds the 'sfu_token' socket event, sending the given challenge string under "challenge" in the
 * single object of the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'sfu_token',
 * eventData: [
 * {
 * challenge: "ldjo2i2f2334lkj2"
 * }
 * ]
 * }
 */
public class OutgoingSfuTokenEvent extends OutgoingEvent {

    private final String challenge;

    public OutgoingSfuTokenEvent(String challenge) {
        // There is no null check here; with org.json a null challenge removes the key, so the
        // object goes out as {}.
        this.challenge = challenge;
    }

    @Override
    public String getName() {
        return "sfu_token";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray sfuTokenEvent = new JSONArray();
        try {
            sfuTokenEvent.put(new JSONObject()
                            .put("challenge", challenge)
            );
        } catch (JSONException je) {
            // A JSONException is logged and an empty array is returned.
            handleJsonException(je);
        }
        return sfuTokenEvent;
    }

}
