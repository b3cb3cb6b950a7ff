/*
 * ICE candidate fields for WebRTC signaling: the candidate string, its media section id and its
 * line index.
 */
package in.appear.client.model;

public class IceCandidateMessage {

    private String sdpMid;
    private String candidate;
    private int sdpMLineIndex;

    public String getSdpMid() {
        return sdpMid;
    }

    public String getCandidate() {
        return candidate;
    }

    public int getSdpMLineIndex() {
        return sdpMLineIndex;
    }

}
