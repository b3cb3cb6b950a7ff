/*
 * Builds the 'block_client' socket event for one client id; the argument array holds a single
 * object carrying that id under "clientId".
 */
package in.appear.client.backend.socket.outgoing;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'block_client',
 * eventData: [
 * {
 * clientId: '129bn1ui2hasdf'
 * }
 * ]
 * }
 */
public class OutgoingBlockClientEvent extends OutgoingEvent {

    private final String clientId;

    public OutgoingBlockClientEvent(String clientId) {
        // TextUtils.isEmpty is true for both null and "", so both are refused; a whitespace-only
        // id such as " " is accepted.
        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException("clientId cannot be null");
        }
        this.clientId = clientId;
    }

    @Override
    public String getName() {
        return "block_client";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray eventArgs = new JSONArray();
        try {
            eventArgs.put(new JSONObject()
                            .put("clientId", clientId)
            );
        } catch (JSONException je) {
            // A JSONException is logged and the empty array is returned.
            handleJsonException(je);
        }
        return eventArgs;
    }

}
