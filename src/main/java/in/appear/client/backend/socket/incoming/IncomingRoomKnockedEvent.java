/*
 * A knock request's fields: live-video flag, image URL, ICE servers (from the iceServers key),
 * client id and error. Only the error has a getter.
 */
package in.appear.client.backend.socket.incoming;

import com.google.gson.annotations.SerializedName;

import in.appear.client.model.IceServerConfigCollection;

import static in.appear.client.backend.socket.SocketIoConstants.PROPERTY_ICE_SERVERS;

public class IncomingRoomKnockedEvent {

  private boolean liveVideo;
  private String imageUrl;
  @SerializedName(PROPERTY_ICE_SERVERS)
  private IceServerConfigCollection iceServerConfigCollection;
  private String clientId;
  private String error;

  public String getError() {
    return error;
  }
}
