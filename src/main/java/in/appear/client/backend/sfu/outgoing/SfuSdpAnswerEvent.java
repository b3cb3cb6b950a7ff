/*
 * Turns a WebRTC SessionDescription into answer JSON with type "answer", the client id as node and
 * only the description text as sdp.
 */
package in.appear.client.backend.sfu.outgoing;

import com.google.gson.Gson;

import org.webrtc.SessionDescription;

public class SfuSdpAnswerEvent {
  private final String type;
  private final String node;
  private final String sdp;

  public SfuSdpAnswerEvent(String clientId, SessionDescription sdp) {
    this.type = "answer";
    this.node = clientId;
    // The SessionDescription's own type is not copied, so the JSON type stays "answer" whatever it
    // holds.
    this.sdp = sdp.description;
  }

  public String toJson(){
    return new Gson().toJson(this);
  }
}
