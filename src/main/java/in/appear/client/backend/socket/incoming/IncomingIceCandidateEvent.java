/*
 * Reads an ICE candidate's fields through the nested message, using fallbacks when the message is
 * missing.
 */
package in.appear.client.backend.socket.incoming;

import in.appear.client.model.IceCandidateMessage;

public class IncomingIceCandidateEvent {
  private String clientId;
  private IceCandidateMessage message;

  public String getSdpMid() {
    return message == null ? "" : message.getSdpMid();
  }

  public int getSdpMLineIndex() {
    // Without a message this returns -1, which cannot be a real m-line index.
    return message == null ? -1 : message.getSdpMLineIndex();
  }

  public String getCandidate() {
    return message == null ? "" : message.getCandidate();
  }

  public String getClientId() {
    // The client id is also blanked to "" when the message is null, even if clientId itself was
    // set.
    return message == null ? "" : clientId;
  }
}
