/*
 * A user's account profile: phone number, email, country code, display name, avatar URL, user id
 * and creation time, each exposed through a getter.
 */
package in.appear.client.model;

public class UserData {
    private String phoneNumber;
    private String email;
    private String created;
    private String avatarUrl;
    private String userId;
    private String countryCode;
    private String displayName;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the created string as stored; no parsing or format check happens here.
     */
    public String getCreatedAtAsISOString() {
        return created;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDisplayName() {
        return displayName;
    }
}
