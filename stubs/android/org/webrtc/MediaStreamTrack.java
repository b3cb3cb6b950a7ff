// Plain stand-in for WebRTC's org.webrtc.MediaStreamTrack (the native engine cannot run here).
package org.webrtc;

/**
 * A track with an id, a kind ("audio" or "video"), an enabled flag and a state. It also keeps how
 * long it has been enabled, which PeerConnection.getStats uses for its audio figures.
 */
public class MediaStreamTrack {

  /** Life of a track: LIVE until dispose(). */
  public enum State {
    LIVE,
    ENDED
  }

  private final String id;
  private final String kind;
  private boolean enabled = true;
  private State state = State.LIVE;
  private long enabledMillis;
  private long enabledSince;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
    this.enabledSince = nowMillis();
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }

  public synchronized boolean enabled() {
    return enabled;
  }

  /** Returns false, changing nothing, once the track has ended. */
  public synchronized boolean setEnabled(boolean enable) {
    if (state == State.ENDED) {
      return false;
    }
    long now = nowMillis();
    if (enabled && !enable) {
      enabledMillis += now - enabledSince;
    } else if (!enabled && enable) {
      enabledSince = now;
    }
    enabled = enable;
    return true;
  }

  public synchronized State state() {
    return state;
  }

  public void dispose() {
    synchronized (this) {
      if (state == State.ENDED) {
        return;
      }
      if (enabled) {
        enabledMillis += nowMillis() - enabledSince;
        enabled = false;
      }
      state = State.ENDED;
    }
    onDisposed();
  }

  /** Hook for subclasses, called once, outside the track's lock. */
  void onDisposed() {
  }

  /** Milliseconds this track has spent enabled since it was made, up to now. */
  synchronized long enabledMillis() {
    return enabledMillis + (enabled ? nowMillis() - enabledSince : 0);
  }

  /** Monotonic wall time in ms (Robolectric's SystemClock is not used: media runs in real time). */
  static long nowMillis() {
    return System.nanoTime() / 1000000L;
  }

  @Override
  public String toString() {
    return kind + " track " + id;
  }
}
