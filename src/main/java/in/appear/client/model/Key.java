/*
 * Serializes a key's type, room name, timestamp and client id to a JSONObject, replacing each null
 * field with an empty string.
 */
package in.appear.client.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Key {

    private String type;
    private String roomName;
    private String timestamp;
    private String clientId;

    public JSONObject toJson() {
        JSONObject jsonKey;
        try {
            // The getters substitute empty strings so all four keys appear, because putting a null
            // value would drop the key from the object.
            jsonKey = new JSONObject().put("type", getType())
                            .put("roomName", getRoomName())
                            .put("timestamp", getTimestamp())
                            .put("clientId", getClientId());
        } catch (JSONException e) {
            // If any put fails, an empty object is returned rather than a partial one.
            jsonKey = new JSONObject();
        }
        return jsonKey;
    }

    private String getType() {
        return type == null ? "" : type;
    }

    public String getRoomName() {
        return roomName == null ? "" : roomName;
    }

    private String getTimestamp() {
        return timestamp == null ? "" : timestamp;
    }

    private String getClientId() {
        return clientId == null ? "" : clientId;
    }

}
