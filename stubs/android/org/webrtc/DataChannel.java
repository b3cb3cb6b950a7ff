// Plain stand-in for WebRTC's org.webrtc.DataChannel (the native engine cannot run here).
package org.webrtc;

/**
 * Named only by PeerConnection.Observer.onDataChannel. This stand-in never opens data channels, so
 * no instance is ever handed out.
 */
public class DataChannel {
  private final String label;

  DataChannel(String label) {
    this.label = label;
  }

  public String label() {
    return label;
  }
}
