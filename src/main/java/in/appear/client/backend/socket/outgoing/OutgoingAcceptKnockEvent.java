/*
 * Builds the 'accept_knock' socket event for one client id, giving the event name and a
 * one-element argument array that holds an object with that id.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'accept_knock',
 * eventData: [
 * {
 * clientId: clientId
 * }
 * ]
 * }
 */
public class OutgoingAcceptKnockEvent extends OutgoingEvent {

    private final String clientId;

    public OutgoingAcceptKnockEvent(String clientId) {
        // Only null is rejected here; an empty id passes and is sent as is.
        if (clientId == null) {
            throw new IllegalArgumentException("clientId can not be null");
        }
        this.clientId = clientId;
    }

    @Override
    public String getName() {
        return "accept_knock";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray acceptKnockEvent = new JSONArray();
        try {
            acceptKnockEvent.put(new JSONObject()
                            .put("clientId", clientId)
            );
        } catch (JSONException ex) {
            // A JSONException is logged and the array comes back empty, because the object is
            // added to it only after it is fully built.
            handleJsonException(ex);
        }
        return acceptKnockEvent;
    }

}
