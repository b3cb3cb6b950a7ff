/*
 * Holds a client id and a video flag, set reflectively. A missing flag reads as false.
 */
package in.appear.client.backend.socket.incoming;

public class IncomingVideoEnabledEvent {

  private String clientId;
  private boolean isVideoEnabled;

  public String getSenderId() {
    return clientId;
  }

  public boolean getEnabledState() {
    return isVideoEnabled;
  }
}
