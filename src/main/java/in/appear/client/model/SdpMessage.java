/*
 * A session description message: its type string and its SDP body text.
 */
package in.appear.client.model;

public class SdpMessage {

    private String type;
    private String sdp;

    public String getType() {
        return type;
    }

    public String getSdp() {
        return sdp;
    }

}
