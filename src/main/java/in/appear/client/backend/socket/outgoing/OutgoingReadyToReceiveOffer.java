/*
 * Builds the 'ready_to_receive_offer' socket event from an incoming client-ready event, echoing
 * its client id as "receiverId" and passing on its ICE server list. generateArray turns each
 * server config into a JSON object, and getArguments wraps that array before putting it in the
 * single object of the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import in.appear.client.backend.socket.incoming.IncomingClientReadyEvent;
import in.appear.client.model.IceServerConfig;
import in.appear.client.model.IceServerConfigCollection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'ready_to_receive_offer',
 * eventData: [
 * {
 * iceServers: [
 * {
 * url: "stun:stun.l.google.com:19302"
 * },
 * {
 * url: "turn:...",
 * credential: "...",
 * username: "..."
 * },
 * ],
 * receiverId: '...'
 * }
 * ]
 * }
 */
public class OutgoingReadyToReceiveOffer extends OutgoingEvent {

    private final IncomingClientReadyEvent clientReadyEvent;

    public OutgoingReadyToReceiveOffer(IncomingClientReadyEvent clientReadyEvent) {
        if (clientReadyEvent == null) {
            throw new IllegalArgumentException("ClientReadyEvent can not be null");
        }

        this.clientReadyEvent = clientReadyEvent;
    }

    @Override
    public String getName() {
        return "ready_to_receive_offer";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray readyToReceiveOffer = new JSONArray();
        try {
            // A JSONException from this call reaches the catch below, so a failure on any server
            // drops the whole payload and an empty array is returned.
            JSONArray iceServersArray = generateArray(clientReadyEvent.getIceServerConfigCollection());
            // The array is wrapped in an object under "iceServers", and that object is itself
            // stored under "iceServers" below, giving {"iceServers": {"iceServers": [...]}}.
            JSONObject iceServerValues = new JSONObject().put("iceServers", iceServersArray);

            JSONObject keyValues = new JSONObject()
                    .put("iceServers", iceServerValues)
                    .put("receiverId", clientReadyEvent.getClientId());

            readyToReceiveOffer.put(keyValues);
        } catch (JSONException je) {
            handleJsonException(je);
        }
        return readyToReceiveOffer;
    }

    /**
     * Produces one object per config, in the collection's order. With two configs, one having a
     * null username and credential and one having both set, the first object holds only "url"
     * because org.json drops null values, and the second holds all three keys. An empty collection
     * gives [].
     */
    private JSONArray generateArray(IceServerConfigCollection iceServerConfigCollection) throws JSONException {
        JSONArray iceServersArray = new JSONArray();
        for (IceServerConfig serverConfig : iceServerConfigCollection.getIceServerConfigs()) {
            JSONObject iceServerObject = new JSONObject()
                    .put("url", serverConfig.getUrl())
                    .put("username", serverConfig.getUsername())
                    .put("credential", serverConfig.getCredential());
            iceServersArray.put(iceServerObject);
        }
        return iceServersArray;
    }

}
