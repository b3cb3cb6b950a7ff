package in.appear.client.eventbus.events;

/**
 * Notifier that a Knocker has left the CallView.
 */
public class KnockerLeftEvent {
  private final String clientId;

  public KnockerLeftEvent(String clientId) {
    // Only null is rejected. An empty id passes, unlike in ClientLeftEvent.
    if (clientId == null) {
      throw new IllegalArgumentException("clientId can not be null");
    }
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }
}
