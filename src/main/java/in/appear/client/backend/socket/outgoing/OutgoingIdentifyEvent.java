/*
 * Builds the 'identify_device' socket event, sending the device credentials as the one object in
 * the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import in.appear.client.model.deviceCredentials.SocketDeviceCredentials;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'identify_device',
 * eventData: [
 * {
 * ...device credentials...
 * }
 * ]
 * }
 */
public class OutgoingIdentifyEvent extends OutgoingEvent {

    private final JSONObject deviceCredentialsPayload;

    /**
     * The payload is built once here from the credentials' JSON form; a null credentials object
     * yields an empty object {} instead of an exception.
     */
    public OutgoingIdentifyEvent(SocketDeviceCredentials socketDeviceCredentials) {
        if (socketDeviceCredentials == null) {
            deviceCredentialsPayload = new JSONObject();
        } else {
            deviceCredentialsPayload = socketDeviceCredentials.toJSONObject();
        }
    }

    @Override
    public String getName() {
        return "identify_device";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray identifyEvent = new JSONArray();
        // Every array this returns holds the same payload object.
        identifyEvent.put(deviceCredentialsPayload);
        return identifyEvent;
    }

}
