/*
 * Holds an SFU offer frame as Gson fills it: target node, description type and SDP text.
 */
package in.appear.client.backend.sfu.incoming;

public class SfuOffer {
    private String node;
    private String type;
    private String sdp;

    public String getNode() {
        return node;
    }

    public String getSdp() {
        return sdp;
    }

    public String getType() {
        return type;
    }
}
