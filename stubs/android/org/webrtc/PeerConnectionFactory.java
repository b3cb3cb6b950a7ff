// Plain stand-in for WebRTC's org.webrtc.PeerConnectionFactory (the native engine cannot run here).
package org.webrtc;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes peer connections and local media: streams, audio sources and tracks, video sources (which
 * start a VideoCapturer) and video tracks.
 *
 * <p>Threads: every PeerConnection.Observer, SdpObserver and StatsObserver callback runs on one
 * daemon "signalling" thread shared by the process; frames run on the media thread of
 * VideoCapturer.
 */
public class PeerConnectionFactory {
  private static final int DEFAULT_WIDTH = 320;
  private static final int DEFAULT_HEIGHT = 240;
  private static final int DEFAULT_FPS = 10;

  private static volatile String fieldTrials = "";
  private static volatile boolean globalsInitialized;

  /** Returns false (nothing set up) when context is null. */
  public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
      boolean initializeVideo, boolean videoHwAcceleration) {
    globalsInitialized = context != null;
    return globalsInitialized;
  }

  /** Field trials such as "WebRTC-SupportVP9/Enabled/" (which adds VP9 to offers). */
  public static void initializeFieldTrials(String fieldTrialsInitString) {
    fieldTrials = fieldTrialsInitString == null ? "" : fieldTrialsInitString;
  }

  static boolean isFieldTrialEnabled(String name) {
    return fieldTrials.contains(name + "/Enabled/");
  }

  private boolean disposed;

  public PeerConnectionFactory() {
  }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
      MediaConstraints constraints, PeerConnection.Observer observer) {
    if (disposed) {
      return null;
    }
    return new PeerConnection(iceServers, constraints, observer);
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream(label);
  }

  /** The microphone; constraints may be null. */
  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id, source);
  }

  /**
   * Starts capturer (320x240 at 10 frames per second unless constraints name "maxWidth",
   * "maxHeight" or "maxFrameRate") and returns the source of its frames. If the camera is locked
   * the source exists but delivers nothing: capturer.isCameraLocked() is then true. constraints
   * may be null.
   */
  public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
    int width = intConstraint(constraints, "maxWidth", DEFAULT_WIDTH);
    int height = intConstraint(constraints, "maxHeight", DEFAULT_HEIGHT);
    int fps = intConstraint(constraints, "maxFrameRate", DEFAULT_FPS);
    return new VideoSource(capturer, width, height, fps);
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id, source);
  }

  public void dispose() {
    disposed = true;
  }

  private static int intConstraint(MediaConstraints constraints, String key, int fallback) {
    String value = constraints == null ? null : constraints.find(key);
    if (value == null) {
      return fallback;
    }
    try {
      int parsed = Integer.parseInt(value.trim());
      return parsed > 1 ? parsed : fallback;
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /** The one signalling thread all peer connection callbacks run on. */
  static ScheduledExecutorService signalingThread() {
    return SignalingThreadHolder.INSTANCE;
  }

  private static final class SignalingThreadHolder {
    static final ScheduledExecutorService INSTANCE =
        Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
          @Override
          public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "webrtc-stub-signaling");
            thread.setDaemon(true);
            return thread;
          }
        });
  }
}
