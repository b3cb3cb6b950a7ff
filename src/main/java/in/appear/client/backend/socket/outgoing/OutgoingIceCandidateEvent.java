/*
 * Builds the 'ice_candidate' socket event, which forwards one WebRTC ICE candidate to the client
 * named by receiverId. The candidate's SDP line, media id and m-line index are nested under
 * "message", beside "receiverId", in the single object of the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * {
 * <p/>
 * eventName: 'ice_candidate',
 * eventData: [
 * {
 * message: {
 * candidate: "c89ay8x7ac9x325c32ae",
 * sdpMid: bXkgbWlk,
 * sdpMLineIndex: 0
 * },
 * receiverId: "d41d79df4f4c5c33efb539151b7eb4b4f132aaad"
 * }
 * ]
 * }
 */
public class OutgoingIceCandidateEvent extends OutgoingEvent {

    private final IceCandidate iceCandidate;
    private final String receiverId;

    /**
     * Both arguments are required; the receiver is checked first, so a call with both null reports
     * the receiver.
     */
    public OutgoingIceCandidateEvent(String receiverId, IceCandidate iceCandidate) {
        if (receiverId == null) {
            throw new IllegalArgumentException("ReceiverId can not be null");
        }

        if (iceCandidate == null) {
            throw new IllegalArgumentException("IceCandidate can not be null");
        }

        this.receiverId = receiverId;
        this.iceCandidate = iceCandidate;
    }

    @Override
    public String getName() {
        return "ice_candidate";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray iceCandidateEvent = new JSONArray();
        try {
            iceCandidateEvent.put(new JSONObject()
                            .put("message", new JSONObject()
                                    .put("candidate", iceCandidate.sdp)
                                    .put("sdpMid", iceCandidate.sdpMid)
                                    .put("sdpMLineIndex", iceCandidate.sdpMLineIndex))
                            .put("receiverId", receiverId)
            );
        } catch (JSONException je) {
            // A JSONException is logged and an empty array is returned.
            handleJsonException(je);
        }
        return iceCandidateEvent;
    }

}
