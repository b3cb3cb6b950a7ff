package in.appear.client.model;

/**
 * The user part of a role or block record. Filled by Gson, so any getter may return null.
 */
public class User {

    private String userId;
    private String displayName;
    private String avatarUrl;

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

}
