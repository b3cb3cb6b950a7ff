// Plain stand-in for WebRTC's org.webrtc.VideoTrack (the native engine cannot run here).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track. A local track gets its frames from a VideoSource (the camera); a remote track
 * gets them from the stand-in's stand-in for a decoder once its PeerConnection is connected. Each
 * frame goes to every added renderer, on the media thread; a disabled track sends black frames.
 * The track counts what passes through it, which PeerConnection.getStats reports.
 */
public class VideoTrack extends MediaStreamTrack {
  private static final int REMOTE_WIDTH = 320;
  private static final int REMOTE_HEIGHT = 240;
  private static final int REMOTE_FPS = 10;

  private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();
  private final VideoSource source;
  private VideoCapturer.FramePump remoteFrames;

  // Counters, guarded by this
  private long frames;
  private long encodedBytes;
  private long packets;
  private int lastWidth;
  private int lastHeight;
  private final ArrayDeque<Long> recentFrameTimes = new ArrayDeque<Long>();
  private final ArrayDeque<Long> recentFrameSizes = new ArrayDeque<Long>();

  VideoTrack(String id, VideoSource source) {
    super(id, "video");
    this.source = source;
    if (source != null) {
      source.addTrack(this);
    }
  }

  public void addRenderer(VideoRenderer renderer) {
    if (renderer != null && !renderers.contains(renderer)) {
      renderers.add(renderer);
    }
  }

  public void removeRenderer(VideoRenderer renderer) {
    renderers.remove(renderer);
  }

  @Override
  void onDisposed() {
    if (source != null) {
      source.removeTrack(this);
    }
    stopRemoteFrames();
    renderers.clear();
  }

  /** True for a track announced by a PeerConnection. */
  boolean isRemote() {
    return source == null;
  }

  /** Starts the frames of a remote track (its connection is up). */
  synchronized void startRemoteFrames() {
    if (source != null || remoteFrames != null || state() == State.ENDED) {
      return;
    }
    remoteFrames = new VideoCapturer.FramePump(REMOTE_WIDTH, REMOTE_HEIGHT, REMOTE_FPS,
        VideoCapturer.FramePump.STYLE_REMOTE, new VideoCapturer.FramePump.Sink() {
          @Override
          public void onFrame(VideoRenderer.I420Frame frame) {
            VideoTrack.this.onFrame(frame);
          }
        });
    remoteFrames.start();
  }

  synchronized void stopRemoteFrames() {
    if (remoteFrames != null) {
      remoteFrames.stop();
      remoteFrames = null;
    }
  }

  /** Counts the frame and hands it (or a black one when disabled) to every renderer. */
  void onFrame(VideoRenderer.I420Frame frame) {
    if (state() == State.ENDED) {
      return;
    }
    VideoRenderer.I420Frame shown = enabled() ? frame : blackFrame(frame.width, frame.height);
    count(shown);
    for (VideoRenderer renderer : renderers) {
      if (renderer.isDisposed()) {
        continue;
      }
      try {
        // Each renderer gets its own buffer objects (same bytes), so positions never interfere.
        renderer.callbacks.renderFrame(new VideoRenderer.I420Frame(shown.width, shown.height,
            shown.yuvStrides.clone(), new ByteBuffer[] {
                ByteBuffer.wrap(shown.yuvPlanes[0].array()),
                ByteBuffer.wrap(shown.yuvPlanes[1].array()),
                ByteBuffer.wrap(shown.yuvPlanes[2].array())}));
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  private synchronized void count(VideoRenderer.I420Frame frame) {
    long now = nowMillis();
    frames++;
    // What an encoder might make of it: ~0.1 bit per pixel, every 30th frame a key frame.
    long size = Math.max(200, (long) frame.width * frame.height / 80);
    if (frames % 30 == 1) {
      size *= 4;
    }
    encodedBytes += size;
    packets += (size + 1199) / 1200;
    lastWidth = frame.width;
    lastHeight = frame.height;
    recentFrameTimes.addLast(now);
    recentFrameSizes.addLast(size);
    dropOldFrames(now);
  }

  private void dropOldFrames(long now) {
    while (!recentFrameTimes.isEmpty() && recentFrameTimes.peekFirst() < now - 1000) {
      recentFrameTimes.removeFirst();
      recentFrameSizes.removeFirst();
    }
  }

  /** {frames, encoded bytes, packets} so far. */
  synchronized long[] counters() {
    return new long[] {frames, encodedBytes, packets};
  }

  /** Frames in the last second. */
  synchronized int frameRate() {
    dropOldFrames(nowMillis());
    return recentFrameTimes.size();
  }

  /** Encoded bits of the frames of the last second. */
  synchronized long bitrate() {
    dropOldFrames(nowMillis());
    long bytes = 0;
    for (Long size : recentFrameSizes) {
      bytes += size;
    }
    return bytes * 8;
  }

  synchronized int lastWidth() {
    return lastWidth;
  }

  synchronized int lastHeight() {
    return lastHeight;
  }

  private static VideoRenderer.I420Frame blackFrame(int width, int height) {
    byte[] y = new byte[width * height];
    byte[] u = new byte[(width / 2) * (height / 2)];
    byte[] v = new byte[(width / 2) * (height / 2)];
    java.util.Arrays.fill(y, (byte) 16);
    java.util.Arrays.fill(u, (byte) 128);
    java.util.Arrays.fill(v, (byte) 128);
    return new VideoRenderer.I420Frame(width, height, new int[] {width, width / 2, width / 2},
        new ByteBuffer[] {ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v)});
  }
}
