// Plain stand-in for WebRTC's org.webrtc.StatsObserver (the native engine cannot run here).
package org.webrtc;

/** Receives the answer of PeerConnection.getStats, on the stand-in's signalling thread. */
public interface StatsObserver {
  void onComplete(StatsReport[] reports);
}
