package in.appear.client.eventbus.events;

/**
 * Communicate that the external clients have read a certain timestamp.
 */
public class RemoteChatReadStateEvent {
  private final String timestamp;
  private final String clientId;

  /**
   * Client id comes first and timestamp second, the reverse of
   * PeerReadStates.setLastReadTimestamp. Neither is null-checked.
   */
  public RemoteChatReadStateEvent(String clientId, String timestamp) {
    this.clientId = clientId;
    this.timestamp = timestamp;
  }

  public String getClientId() {
    return clientId;
  }

  public String getTimestamp() {

    return timestamp;
  }
}
