// Plain stand-in for WebRTC's org.webrtc.AudioTrack (the native engine cannot run here).
package org.webrtc;

/** An audio track: local (made from an AudioSource) or remote (announced by onAddStream). */
public class AudioTrack extends MediaStreamTrack {
  private final AudioSource source;

  AudioTrack(String id, AudioSource source) {
    super(id, "audio");
    this.source = source;
  }

  /** Null for a remote track. */
  AudioSource source() {
    return source;
  }
}
