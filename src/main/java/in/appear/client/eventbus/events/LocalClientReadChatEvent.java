package in.appear.client.eventbus.events;

/**
 * Local client has toggled unread messages icon
 */
public class LocalClientReadChatEvent {

  private final String timestamp;

  public LocalClientReadChatEvent(String timestamp) {
    // Not null-checked, so the timestamp may be null.
    this.timestamp = timestamp;
  }

  public String getTimestamp() {
    return timestamp;
  }
}
