/*
 * Drives SDP offer/answer negotiation for one peer connection and reports when a local description
 * is ready to send. On the offer path, createOffer leads to onCreateSuccess, which sets the local
 * description; onSetSuccess then hands the offer to Callbacks, and setting the remote answer later
 * brings onSetSuccess again, which ends the offer. On the answer path, setting a remote offer
 * brings onSetSuccess, which creates an answer; onCreateSuccess sets it locally, and the next
 * onSetSuccess hands it to Callbacks. Each state change runs on the UI thread, and the connection
 * is reached through a weak reference that setPeerConnection fills and dropPeerConnection clears.
 */
package in.appear.client.webrtc;

import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;

import java.lang.ref.WeakReference;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SDPObserver implements SdpObserver {
  public interface Callbacks {
    void readyToSendSdpOffer(SessionDescription sessionDescription);
    void readyToSendSdpAnswer(SessionDescription sessionDescription);
  }

  private final Callbacks callbacks;
  /**
   * True from createOffer until the remote answer is set or a step fails. It is read and written
   * only in runnables on the UI thread.
   */
  private boolean creatingOffer = false;
  /**
   * Weak, so this observer does not keep the native connection reachable. Every use goes through
   * get() and handles null.
   */
  private WeakReference<PeerConnection> peerConnectionWeakReference;
  /**
   * Shared with AIPeerConnection for createPeerConnection, and used again for every createOffer
   * and createAnswer.
   */
  protected final MediaConstraints constraints;

  public SDPObserver(SDPObserver.Callbacks callbacks) {
    this.callbacks = callbacks;
    constraints = new MediaConstraints();
    setConstraints();
  }

  private void setConstraints() {
    // The mandatory pair asks that the session include receiving audio and video. The optional
    // pair enables SCTP data channels and DTLS-SRTP key agreement.
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    constraints.optional.add(new MediaConstraints.KeyValuePair("internalSctpDataChannels", "true"));
    constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
  }

  protected void setPeerConnection(PeerConnection peerConnection) {
    // A null argument leaves any earlier reference in place.
    if (peerConnection == null) {
      LogUtil.error(SDPObserver.class, "Attempt to setPeerConnection with null argument");
      return;
    }
    peerConnectionWeakReference = new WeakReference<PeerConnection>(peerConnection);
  }

  public void dropPeerConnection() {
    if (peerConnectionWeakReference != null) {
      peerConnectionWeakReference.clear();
    }
  }

  //SdpObserver callbacks

  @Override
  public void onCreateSuccess(final SessionDescription sessionDescription) {
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        PeerConnection peerConnection = peerConnectionWeakReference == null ? null : peerConnectionWeakReference.get();
        if (peerConnection == null) {
          LogUtil.error(SDPObserver.class, "onCreateSuccess: Created offer, but peer connection is null");
        } else {
          // The local description is set from a new SessionDescription built from the same type
          // and text.
          SessionDescription sessionDescriptionCopy = new SessionDescription(sessionDescription.type,
                                                             sessionDescription.description);
          LogUtil.print(SDPObserver.class, "onCreateSuccess: Peer connection setting local sdp " + sessionDescription.type);
          peerConnection.setLocalDescription(SDPObserver.this, sessionDescriptionCopy);
        }
      }
    });
  }

  @Override
  public void onSetSuccess() {
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        PeerConnection peerConnection = peerConnectionWeakReference == null ? null : peerConnectionWeakReference.get();
        if (peerConnection == null) {
          LogUtil.print(SDPObserver.class, "onSetSuccess: but peer connection is null");
        }
        else if (creatingOffer) {
          // With the offer flag set, a remote description means this success was for the remote
          // answer, so negotiation is finished. Without one, it was for our own offer, which is
          // now ready to send.
          if (peerConnection.getRemoteDescription() != null) {
            creatingOffer = false;
          } else {
            LogUtil.print(SDPObserver.class, "onSetSuccess: created offer, setting local desc");
            if (callbacks != null) callbacks.readyToSendSdpOffer(peerConnection.getLocalDescription());
          }
        }
        else { //Creating answer
          // Without the offer flag, the first success follows setting the remote offer, so an
          // answer is created. Once that answer is set locally, the next success sends it.
          if (peerConnection.getLocalDescription() == null) {
            LogUtil.print(SDPObserver.class, "onSetSuccess: creating answer");
            peerConnection.createAnswer(SDPObserver.this, constraints);
          } else {
            LogUtil.print(SDPObserver.class, "onSetSuccess: created answer, setting local desc");
            if (callbacks != null) callbacks.readyToSendSdpAnswer(peerConnection.getLocalDescription());
          }
        }
      }
    });
  }

  @Override
  public void onCreateFailure(String error) {
    LogUtil.print(SDPObserver.class, "Failed to create " + error);
    endOfferAttempt();
  }

  @Override
  public void onSetFailure(String error) {
    LogUtil.print(SDPObserver.class, "Failed to set " + error);
    endOfferAttempt();
  }

  /**
   * A failed step ends the offer attempt, so a later createOffer is not refused.
   */
  private void endOfferAttempt() {
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        creatingOffer = false;
      }
    });
  }

  /* Public interface */

  public void createOffer() {
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        PeerConnection peerConnection = peerConnectionWeakReference == null ? null : peerConnectionWeakReference.get();
        if (peerConnection == null) {
          LogUtil.error(SDPObserver.class, "Can't create offer, peer connection is null");
        }
        else if (creatingOffer) {
          LogUtil.print(SDPObserver.class, "Already creating offer");
        }
        else {
          // The flag is set before the library call, so a second createOffer posted in the
          // meantime is logged and ignored.
          creatingOffer = true;
          peerConnection.createOffer(SDPObserver.this, constraints);
        }
      }
    });
  }

}
