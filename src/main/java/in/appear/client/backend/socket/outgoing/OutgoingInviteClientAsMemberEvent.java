/*
 * Builds the 'invite_client_as_member' socket event, sending one client id as the "clientId" field
 * of the single object in the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'invite_client_as_member',
 * eventData: [
 * {
 * clientId: '...'
 * }
 * ]
 * }
 */
public class OutgoingInviteClientAsMemberEvent extends OutgoingEvent {

    private final String clientId;

    public OutgoingInviteClientAsMemberEvent(String clientId) {
        // Only null is rejected; an empty string is accepted and sent.
        if (clientId == null) {
            throw new IllegalArgumentException("clientId can not be null");
        }
        this.clientId = clientId;
    }

    @Override
    public String getName() {
        return "invite_client_as_member";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray inviteClientAsMemberEvent = new JSONArray();
        try {
            inviteClientAsMemberEvent.put(new JSONObject()
                    .put("clientId", clientId)
            );
        } catch (JSONException e) {
            // A JSONException is logged, and the array returned is then empty because the object
            // was never added.
            handleJsonException(e);
        }
        return inviteClientAsMemberEvent;
    }

}
