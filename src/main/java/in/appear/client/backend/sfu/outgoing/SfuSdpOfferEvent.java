/*
 * Turns a WebRTC SessionDescription into offer JSON with type "offer", the client id as node and
 * only the description text as sdp.
 */
package in.appear.client.backend.sfu.outgoing;

import com.google.gson.Gson;

import org.webrtc.SessionDescription;

public class SfuSdpOfferEvent {
  private final String type;
  private final String node;
  private final String sdp;

  public SfuSdpOfferEvent(String clientId, SessionDescription sdpOffer) {
    this.type = "offer";
    this.node = clientId;
    // The offer's own type is ignored, so type stays "offer" in the JSON.
    this.sdp = sdpOffer.description;
  }

  public String toJson(){
    return new Gson().toJson(this);
  }
}
