// Plain stand-in for WebRTC's org.webrtc.SdpObserver (the native engine cannot run here).
package org.webrtc;

/** Receives the outcome of createOffer/createAnswer and setLocal/RemoteDescription. */
public interface SdpObserver {
  void onCreateSuccess(SessionDescription sessionDescription);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
