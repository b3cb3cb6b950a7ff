/*
 * Wraps the list read from the iceServers JSON key, which its getter returns unchanged.
 */
package in.appear.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IceServerConfigCollection {

    @SerializedName("iceServers")
    private List<IceServerConfig> iceServerConfigs;


    public List<IceServerConfig> getIceServerConfigs() {
        return iceServerConfigs;
    }
}
