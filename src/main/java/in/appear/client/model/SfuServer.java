/*
 * Holds the URL of a room's SFU server.
 */
package in.appear.client.model;

public class SfuServer {

    private String url;

    public String getUrl() {
        return url;
    }

}
