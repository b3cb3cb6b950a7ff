/*
 * A client id, device id and ICE server collection. The collection is read from the iceServers
 * key, and getIceServerConfigs flattens it into a list, never returning null.
 */
package in.appear.client.backend.socket.incoming;

import com.google.gson.annotations.SerializedName;

import in.appear.client.model.IceServerConfig;
import in.appear.client.model.IceServerConfigCollection;

import java.util.ArrayList;
import java.util.List;

import static in.appear.client.backend.socket.SocketIoConstants.PROPERTY_ICE_SERVERS;

public class IncomingClientReadyEvent {
  private String clientId;
  private String deviceId;
  /**
   * Maps the JSON key iceServers onto this differently named field, so the field can be renamed
   * without changing the wire format.
   */
  @SerializedName(PROPERTY_ICE_SERVERS)
  private IceServerConfigCollection iceServerConfigCollection;

  public IceServerConfigCollection getIceServerConfigCollection() {
    return iceServerConfigCollection;
  }

  public List<IceServerConfig> getIceServerConfigs() {
    // When the collection is absent, each call returns a new empty ArrayList, so callers can
    // iterate without a null check.
    return iceServerConfigCollection == null ?
        new ArrayList<IceServerConfig>() : iceServerConfigCollection.getIceServerConfigs();
  }

  public String getClientId() {
    return clientId;
  }
}
