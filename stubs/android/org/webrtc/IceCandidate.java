// Plain stand-in for WebRTC's org.webrtc.IceCandidate (the native engine cannot run here).
package org.webrtc;

/** One ICE candidate line ("candidate:...") for the m-line sdpMid / sdpMLineIndex. */
public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  @Override
  public String toString() {
    return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
  }
}
