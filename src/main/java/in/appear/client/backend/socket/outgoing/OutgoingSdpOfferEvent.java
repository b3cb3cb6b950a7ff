/*
 * Builds the 'sdp_offer' socket event, which sends a WebRTC session description to the client
 * named by receiverId. The description's text and type are nested under "message", next to
 * "receiverId", in the single object of the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * {
 * <p/>
 * eventName: 'sdp_offer',
 * eventData: [
 * {
 * message: {
 * type: 'offer',
 * sdp: 's7n8csn7c89asnac9s8cna8s0dnc'
 * },
 * receiverId: '...'
 * }
 * ]
 * }
 */
public class OutgoingSdpOfferEvent extends OutgoingEvent {

    private final SessionDescription sdp;
    private final String receiverId;

    /**
     * Both arguments must be non-null, and the receiver id is checked before the description.
     */
    public OutgoingSdpOfferEvent(String receiverId, SessionDescription sdp) {
        if (receiverId == null) {
            throw new IllegalArgumentException("ReceiverId can not be null");
        }

        if (sdp == null) {
            throw new IllegalArgumentException("SessionDescription can not be null");
        }

        this.receiverId = receiverId;
        this.sdp = sdp;
    }

    @Override
    public String getName() {
        return "sdp_offer";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray sdpOfferEvent = new JSONArray();
        try {
            sdpOfferEvent.put(new JSONObject()
                    .put("message", new JSONObject()
                            .put("sdp", sdp.description)
                            .put("type", sdp.type.canonicalForm())
                    )
                    .put("receiverId", receiverId)
            );
        } catch (JSONException je) {
            // A JSONException is logged and an empty array is returned.
            handleJsonException(je);
        }
        return sdpOfferEvent;
    }

}
