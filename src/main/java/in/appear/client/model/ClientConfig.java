/*
 * Immutable pair of audio and video enabled flags, fixed at construction and read back through
 * getters.
 */
package in.appear.client.model;

public class ClientConfig {
    private final boolean isAudioEnabled;
    private final boolean isVideoEnabled;

    public ClientConfig(boolean isAudioEnabled, boolean isVideoEnabled) {
        this.isAudioEnabled = isAudioEnabled;
        this.isVideoEnabled = isVideoEnabled;
    }

    public boolean isVideoEnabled() {
        return isVideoEnabled;
    }

    public boolean isAudioEnabled() {
        return isAudioEnabled;
    }
}
