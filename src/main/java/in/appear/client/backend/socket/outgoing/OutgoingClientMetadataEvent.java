/*
 * Builds the 'send_client_metadata' socket event, wrapping the user's display name and avatar URL,
 * plus the own client id, in a payload tagged with type "UserData". These values are read from the
 * UserData object and from UserDefaults each time getArguments runs, not at construction.
 */
package in.appear.client.backend.socket.outgoing;

import in.appear.client.model.UserData;
import in.appear.client.util.UserDefaults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'send_client_metadata',
 * eventData: [
 * {
 * type: 'UserData',
 * payload: {
 * clientId
 * displayName
 * avatarUrl
 * }
 * }
 * ]
 * }
 */
public class OutgoingClientMetadataEvent extends OutgoingEvent {

    private final UserData clientUserData;

    public OutgoingClientMetadataEvent(UserData clientUserData) {
        if (clientUserData == null) {
            throw new IllegalArgumentException("ClientUserData can not be null");
        }
        this.clientUserData = clientUserData;
    }

    @Override
    public String getName() {
        return "send_client_metadata";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray metadataEvent = new JSONArray();
        try {
            JSONObject payloadKeyValues = new JSONObject()
                    .put("clientId", UserDefaults.getSelfId())
                    .put("displayName", clientUserData.getDisplayName())
                    .put("avatarUrl", clientUserData.getAvatarUrl());

            // "type" names the payload kind, and both keys sit in the one object of the argument
            // array.
            metadataEvent.put(new JSONObject()
                            .put("type", "UserData")
                            .put("payload", payloadKeyValues)
            );
        } catch (JSONException je) {
            handleJsonException(je);
        }
        return metadataEvent;
    }

}
