/*
 * Holds a client id and an audio flag with no setters or constructor, so both are set
 * reflectively. A missing flag reads as false.
 */
package in.appear.client.backend.socket.incoming;

public class IncomingAudioEnabledEvent {

  private String clientId;
  private boolean isAudioEnabled;

  public String getSenderId() {
    return clientId;
  }

  public boolean getEnabledState() {
    return isAudioEnabled;
  }
}
