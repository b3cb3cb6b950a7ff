/*
 * Builds the 'reject_knock' socket event for one client id, which is sent as "clientId" in the
 * single object of the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'reject_knock',
 * eventData: [
 * {
 * clientId: clientId
 * }
 * ]
 * }
 */
public class OutgoingRejectKnockEvent extends OutgoingEvent {

    private final String clientId;

    public OutgoingRejectKnockEvent(String clientId) {
        // Only null is refused; an empty id is sent as is.
        if (clientId == null) {
            throw new IllegalArgumentException("clientId can not be null");
        }
        this.clientId = clientId;
    }

    @Override
    public String getName() {
        return "reject_knock";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray rejectKnockEvent = new JSONArray();
        try {
            rejectKnockEvent.put(new JSONObject()
                            .put("clientId", clientId)
            );
        } catch (JSONException ex) {
            // A JSONException is logged and the array comes back empty, because the object is
            // added only after it is built.
            handleJsonException(ex);
        }
        return rejectKnockEvent;
    }

}
