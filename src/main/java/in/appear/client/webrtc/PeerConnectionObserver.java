/*
 * Adapts the WebRTC PeerConnection.Observer to the narrower Callbacks interface that
 * AIPeerConnection implements. ICE state changes and added or removed streams are passed straight
 * through. Local ICE candidates are held in a queue and delivered as one batch when gathering
 * completes. Signalling, receiving, data channel and renegotiation events are only logged.
 */
package in.appear.client.webrtc;

import in.appear.client.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

class PeerConnectionObserver implements PeerConnection.Observer {

  public interface Callbacks {
    void receivedMediaStream(MediaStream mediaStream);
    void receivedIceCandidates(List<IceCandidate> iceCandidates);
    void removeMediaStream(MediaStream mediaStream);
    void iceConnectionChange(PeerConnection.IceConnectionState newState);
  }

  private final Callbacks callbacks;
  /**
   * Local candidates collected since the last completed gathering. onIceCandidate fills it and
   * onIceGatheringChange empties it.
   */
  private final List<IceCandidate> queuedLocalCandidates;

  public PeerConnectionObserver(PeerConnectionObserver.Callbacks callbacks) {
    this.queuedLocalCandidates = new LinkedList<IceCandidate>();
    this.callbacks = callbacks;
  }

  @Override
  public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    LogUtil.print(getClass(), "(unhandled) onSignalingChange");
  }

  @Override
  public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
    LogUtil.print(getClass(), "onIceConnectionChange. " + iceConnectionState);
    callbacks.iceConnectionChange(iceConnectionState);
  }

  @Override
  public void onIceConnectionReceivingChange(boolean receiving) {
    LogUtil.print(getClass(), "(unhandled) onIceConnectionReceivingChange");
  }

  @Override
  public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    // Candidates go out only at COMPLETE, so if gathering never completes none are delivered. A
    // completion with nothing gathered delivers an empty list, which AIPeerConnection logs and
    // ignores.
    if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
      // A copy is passed so the receiver's list does not depend on this queue, which is cleared
      // before the callback runs.
      List<IceCandidate> clonedList = new LinkedList<IceCandidate>(queuedLocalCandidates);
      queuedLocalCandidates.clear();
      callbacks.receivedIceCandidates(clonedList);
    }
  }

  @Override
  public void onIceCandidate(IceCandidate iceCandidate) {
    queuedLocalCandidates.add(iceCandidate);
  }

  @Override
  public void onAddStream(MediaStream mediaStream) {
    callbacks.receivedMediaStream(mediaStream);
  }

  @Override
  public void onRemoveStream(MediaStream mediaStream) {
    callbacks.removeMediaStream(mediaStream);
  }

  @Override
  public void onDataChannel(DataChannel dataChannel) {
    LogUtil.print(getClass(), "(unhandled) onDataChannel");
  }

  @Override
  public void onRenegotiationNeeded() {
    LogUtil.print(getClass(), "(unhandled) onRenegotiationNeeded");
  }

}
