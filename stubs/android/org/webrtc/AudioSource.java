// Plain stand-in for WebRTC's org.webrtc.AudioSource (the native engine cannot run here).
package org.webrtc;

/**
 * The microphone, as made by PeerConnectionFactory.createAudioSource. No sound is recorded here;
 * the source only exists so that audio tracks can be made and disposed as on a device.
 */
public class AudioSource {
  private boolean disposed;

  AudioSource() {
  }

  public synchronized boolean isDisposed() {
    return disposed;
  }

  public synchronized void dispose() {
    disposed = true;
  }
}
