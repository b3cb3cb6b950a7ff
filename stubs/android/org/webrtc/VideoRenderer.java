// Plain stand-in for WebRTC's org.webrtc.VideoRenderer (the native engine cannot run here).
package org.webrtc;

import java.nio.ByteBuffer;

/** Connects a VideoTrack to something that shows frames (Callbacks, e.g. a SurfaceViewRenderer). */
public class VideoRenderer {

  /**
   * One I420 frame: a Y plane of width x height and U and V planes of half width and height, each
   * a heap ByteBuffer (array() works) with the given row strides.
   */
  public static class I420Frame {
    public final int width;
    public final int height;
    public final int[] yuvStrides;
    public final ByteBuffer[] yuvPlanes;

    public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
      this.width = width;
      this.height = height;
      this.yuvStrides = yuvStrides;
      this.yuvPlanes = yuvPlanes;
    }

    @Override
    public String toString() {
      return width + "x" + height + ":" + yuvStrides[0] + ":" + yuvStrides[1] + ":" + yuvStrides[2];
    }
  }

  /** Receives frames on the stand-in's media thread. */
  public interface Callbacks {
    void renderFrame(I420Frame frame);
  }

  /**
   * Tells the engine a frame has been consumed. Frames here are plain heap buffers left to the
   * garbage collector, so the frame stays readable after this call.
   */
  public static void renderFrameDone(I420Frame frame) {
  }

  final Callbacks callbacks;
  private volatile boolean disposed;

  public VideoRenderer(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  /** Stops this renderer from receiving further frames. */
  public void dispose() {
    disposed = true;
  }

  boolean isDisposed() {
    return disposed;
  }
}
