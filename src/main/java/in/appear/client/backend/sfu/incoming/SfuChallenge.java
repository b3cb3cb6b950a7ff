/*
 * Holds a challenge frame from the SFU, filled by Gson from its node, type and challenge fields.
 */
package in.appear.client.backend.sfu.incoming;

public class SfuChallenge {
    private String node;
    private String type;
    private String challenge;

    public String getNode() {
        return node;
    }

    public String getType() {
        return type;
    }

    public String getChallenge() {
        return challenge;
    }
}
