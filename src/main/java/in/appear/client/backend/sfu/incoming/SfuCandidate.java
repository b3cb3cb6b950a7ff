package in.appear.client.backend.sfu.incoming;

/**
 * Gson fills the fields by reflection, and keys missing from the JSON leave them null (0 for the
 * line index).
 */
public class SfuCandidate {
    private String node;
    private String sdpMid;
    private int sdpMLineIndex;
    private String candidate;

    public String getNode() {
        return node;
    }

    public String getSdpMid() {
        return sdpMid;
    }

    public int getSdpMLineIndex() {
        return sdpMLineIndex;
    }

    public String getCandidate() {
        return candidate;
    }
}
