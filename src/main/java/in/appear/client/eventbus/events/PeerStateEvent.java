package in.appear.client.eventbus.events;

import android.view.View;

import org.webrtc.PeerConnection;

/**
 * Event to notify about the PeerConnecitonState, which is used do set some state for a peer; eg set
 * remote view background to black unless we're connected.
 */
public class PeerStateEvent {

  private final String clientId;
  private final PeerConnection.IceConnectionState state;

  /**
   * state is not checked. A null state makes the switch in getVisibilityForState throw
   * NullPointerException.
   */
  public PeerStateEvent(String peerId, PeerConnection.IceConnectionState state) {
    if (peerId == null) {
      throw new IllegalArgumentException("ClientId can not be null");
    }
    clientId = peerId;
    this.state = state;
  }

  public String getClientId() {
    return clientId;
  }

  public PeerConnection.IceConnectionState getState() {
    return state;
  }

  /**
   * The default branch covers CONNECTED and COMPLETED, the only states that return INVISIBLE.
   */
  public int getVisibilityForState() {
    int visibility;
    switch (state) {
      case NEW:
      case CHECKING:
      case FAILED: // If we cant establish a connection we should probably have a stalled overlay that
      case DISCONNECTED: // is semi transparent so the peers remote view is still visible
      case CLOSED: // TODO: Dispose of peer here?
        visibility = View.VISIBLE;
        break;
      default:
        visibility = View.INVISIBLE;
    }

    return visibility;
  }
}
