package in.appear.client.model;

/**
 * One ICE server entry as the server sends it. Filled by Gson; username and credential stay null
 * for servers that need none.
 */
public class IceServerConfig {

    private String url;
    private String username;
    private String credential;

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getCredential() {
        return credential;
    }

}
