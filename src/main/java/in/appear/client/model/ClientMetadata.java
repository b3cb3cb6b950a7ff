/*
 * Display data for a client (its id, display name and avatar URL), exposed only through getters.
 */
package in.appear.client.model;

public class ClientMetadata {

    private String clientId;
    private String displayName;
    private String avatarUrl;

    public String getClientId() {
        return clientId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

}
