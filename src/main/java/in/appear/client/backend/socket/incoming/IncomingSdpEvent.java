/*
 * An SDP message's type and text, and the sender's client id.
 */
package in.appear.client.backend.socket.incoming;

import in.appear.client.model.SdpMessage;

public class IncomingSdpEvent {
  private String clientId;
  private SdpMessage message;

  public String getType() {
    // No null check here: the message must be present, or NullPointerException is thrown.
    return message.getType();
  }

  public String getSdp() {
    return message.getSdp();
  }

  public String getClientId() {
    return clientId;
  }
}
