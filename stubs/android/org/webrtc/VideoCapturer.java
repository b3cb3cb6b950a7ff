// Plain stand-in for WebRTC's org.webrtc.VideoCapturer (the native engine cannot run here).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A camera with a front and a back device. Once a VideoSource starts it, it delivers plain I420
 * frames (a moving pattern, tinted by device) on the stand-in's media thread.
 *
 * <p>The camera can be "locked", as when another app holds it: while {@link #setCamerasLocked}
 * is true (initially the JVM system property {@code org.webrtc.camerasLocked}), opening a camera
 * fails, {@link #isCameraLocked()} turns true and no frames flow.
 */
public class VideoCapturer {
  public static final String FRONT_CAMERA = "front";
  public static final String BACK_CAMERA = "back";

  private static volatile boolean camerasLocked = Boolean.getBoolean("org.webrtc.camerasLocked");

  /** Makes every later camera open fail (true) or succeed (false). */
  public static void setCamerasLocked(boolean locked) {
    camerasLocked = locked;
  }

  public static boolean areCamerasLocked() {
    return camerasLocked;
  }

  public static String[] getDeviceNames() {
    return new String[] {FRONT_CAMERA, BACK_CAMERA};
  }

  /** A capturer for FRONT_CAMERA or BACK_CAMERA; null for any other name. */
  public static VideoCapturer create(String deviceName) {
    if (!FRONT_CAMERA.equals(deviceName) && !BACK_CAMERA.equals(deviceName)) {
      return null;
    }
    return new VideoCapturer(deviceName);
  }

  private String deviceName;
  private boolean cameraLocked;
  private boolean disposed;
  private FramePump pump;
  // The capture format and the sink while a source wants frames; sink is null when stopped.
  private int width;
  private int height;
  private int framesPerSecond;
  private FramePump.Sink sink;

  private VideoCapturer(String deviceName) {
    this.deviceName = deviceName;
  }

  public synchronized String getDeviceName() {
    return deviceName;
  }

  public synchronized boolean isFrontFacing() {
    return FRONT_CAMERA.equals(deviceName);
  }

  /** True when the last attempt to open the camera failed because it was locked. */
  public synchronized boolean isCameraLocked() {
    return cameraLocked;
  }

  /** True while frames are being produced. */
  public synchronized boolean isCapturing() {
    return pump != null;
  }

  /**
   * Changes to the other device. While capturing, the other camera is opened; when cameras are
   * locked nothing changes and false is returned.
   */
  public synchronized boolean switchCamera() {
    if (disposed || camerasLocked) {
      return false;
    }
    deviceName = FRONT_CAMERA.equals(deviceName) ? BACK_CAMERA : FRONT_CAMERA;
    if (sink != null) {
      closeCamera();
      openCamera();
    }
    return true;
  }

  public synchronized void dispose() {
    stopCapture();
    disposed = true;
  }

  /** Opens the camera and starts frames towards sink. Returns false when the camera is locked. */
  synchronized boolean startCapture(int width, int height, int framesPerSecond, FramePump.Sink sink) {
    if (disposed) {
      return false;
    }
    this.width = width;
    this.height = height;
    this.framesPerSecond = framesPerSecond;
    this.sink = sink;
    closeCamera();
    return openCamera();
  }

  synchronized void stopCapture() {
    sink = null;
    closeCamera();
  }

  private boolean openCamera() {
    if (camerasLocked) {
      cameraLocked = true;
      return false;
    }
    cameraLocked = false;
    int style = isFrontFacing() ? FramePump.STYLE_FRONT : FramePump.STYLE_BACK;
    pump = new FramePump(width, height, framesPerSecond, style, sink);
    pump.start();
    return true;
  }

  private void closeCamera() {
    if (pump != null) {
      pump.stop();
      pump = null;
    }
  }

  /** The media thread all frames are produced on (one daemon thread for the process). */
  static ScheduledExecutorService mediaThread() {
    return MediaThreadHolder.INSTANCE;
  }

  private static final class MediaThreadHolder {
    static final ScheduledExecutorService INSTANCE =
        Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
          @Override
          public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "webrtc-stub-media");
            thread.setDaemon(true);
            return thread;
          }
        });
  }

  /**
   * Produces frames of a moving test pattern at a fixed rate on the media thread: a diagonal
   * texture sliding across, a bright block travelling over it and a tint that drifts slowly. Each
   * frame has fresh heap buffers, so a consumer may keep one. Also drives remote video tracks.
   */
  static final class FramePump {
    interface Sink {
      void onFrame(VideoRenderer.I420Frame frame);
    }

    static final int STYLE_FRONT = 0;
    static final int STYLE_BACK = 1;
    static final int STYLE_REMOTE = 2;

    private final int width;
    private final int height;
    private final int framesPerSecond;
    private final int style;
    private final Sink sink;
    private ScheduledFuture<?> future;
    private int frameNumber;

    FramePump(int width, int height, int framesPerSecond, int style, Sink sink) {
      this.width = width & ~1;
      this.height = height & ~1;
      this.framesPerSecond = Math.max(1, framesPerSecond);
      this.style = style;
      this.sink = sink;
    }

    synchronized void start() {
      if (future != null) {
        return;
      }
      long period = 1000L / framesPerSecond;
      future = mediaThread().scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          produce();
        }
      }, period, period, TimeUnit.MILLISECONDS);
    }

    synchronized void stop() {
      if (future != null) {
        future.cancel(false);
        future = null;
      }
    }

    private void produce() {
      synchronized (this) {
        if (future == null) {
          return;
        }
      }
      try {
        sink.onFrame(makeFrame(frameNumber++));
      } catch (RuntimeException e) {
        // A failing consumer must not end the periodic task.
        e.printStackTrace();
      }
    }

    private VideoRenderer.I420Frame makeFrame(int n) {
      int chromaWidth = width / 2;
      int chromaHeight = height / 2;
      byte[] y = new byte[width * height];
      byte[] u = new byte[chromaWidth * chromaHeight];
      byte[] v = new byte[chromaWidth * chromaHeight];
      int blockSize = Math.max(8, height / 6);
      int blockX = (n * 7) % Math.max(1, width - blockSize);
      int blockY = (int) ((height - blockSize) / 2 * (1 + Math.sin(n / 9.0)));
      for (int row = 0; row < height; row++) {
        int base = row * width;
        boolean blockRow = row >= blockY && row < blockY + blockSize;
        for (int col = 0; col < width; col++) {
          int value;
          if (blockRow && col >= blockX && col < blockX + blockSize) {
            value = 235;
          } else {
            value = 40 + ((((col + n * 3) >> 3) ^ ((row + n) >> 3)) & 15) * 8;
          }
          y[base + col] = (byte) value;
        }
      }
      int drift = (int) (24 * Math.sin(n / 25.0));
      int baseU;
      int baseV;
      if (style == STYLE_FRONT) {
        baseU = 100;
        baseV = 160;
      } else if (style == STYLE_BACK) {
        baseU = 165;
        baseV = 105;
      } else {
        baseU = 110;
        baseV = 110;
      }
      for (int row = 0; row < chromaHeight; row++) {
        int base = row * chromaWidth;
        for (int col = 0; col < chromaWidth; col++) {
          u[base + col] = (byte) (baseU + drift + (col * 16 / chromaWidth));
          v[base + col] = (byte) (baseV - drift + (row * 16 / chromaHeight));
        }
      }
      return new VideoRenderer.I420Frame(width, height,
          new int[] {width, chromaWidth, chromaWidth},
          new ByteBuffer[] {ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v)});
    }
  }
}
