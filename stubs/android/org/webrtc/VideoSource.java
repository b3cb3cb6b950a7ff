// Plain stand-in for WebRTC's org.webrtc.VideoSource (the native engine cannot run here).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Frames from a VideoCapturer, handed to every VideoTrack made from this source. Made by
 * PeerConnectionFactory.createVideoSource, which starts the capture; the source owns the capturer
 * from then on.
 */
public class VideoSource {
  private final VideoCapturer capturer;
  private final int width;
  private final int height;
  private final int framesPerSecond;
  private final List<VideoTrack> tracks = new CopyOnWriteArrayList<VideoTrack>();
  private final VideoCapturer.FramePump.Sink sink = new VideoCapturer.FramePump.Sink() {
    @Override
    public void onFrame(VideoRenderer.I420Frame frame) {
      for (VideoTrack track : tracks) {
        track.onFrame(frame);
      }
    }
  };
  private boolean disposed;

  VideoSource(VideoCapturer capturer, int width, int height, int framesPerSecond) {
    this.capturer = capturer;
    this.width = width;
    this.height = height;
    this.framesPerSecond = framesPerSecond;
    capturer.startCapture(width, height, framesPerSecond, sink);
  }

  /** Releases the camera; frames stop until restart(). */
  public synchronized void stop() {
    capturer.stopCapture();
  }

  /**
   * Opens the camera again (e.g. after stop(), or to retry a locked camera). Returns false when it
   * could not be opened.
   */
  public synchronized boolean restart() {
    if (disposed) {
      return false;
    }
    return capturer.startCapture(width, height, framesPerSecond, sink);
  }

  /** Stops the capture and disposes the capturer. */
  public synchronized void dispose() {
    disposed = true;
    capturer.dispose();
    tracks.clear();
  }

  void addTrack(VideoTrack track) {
    tracks.add(track);
  }

  void removeTrack(VideoTrack track) {
    tracks.remove(track);
  }
}
