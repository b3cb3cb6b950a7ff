// Plain stand-in for WebRTC's org.webrtc.SurfaceViewRenderer (the native engine cannot run here).
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLContext;

/**
 * A view that shows the frames it is given. Instead of a GL surface it is a plain View: each frame
 * is converted to RGB on the thread that delivers it, and onDraw paints the latest one, scaled by
 * the scaling type and mirrored on request (so frames also appear in View.draw(Canvas) pictures).
 * Frames are dropped before init() and after release(), as on a device.
 */
public class SurfaceViewRenderer extends View implements VideoRenderer.Callbacks {
  private final Object frameLock = new Object();
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final RectF destination = new RectF();

  // Guarded by frameLock
  private boolean initialized;
  private RendererCommon.RendererEvents rendererEvents;
  private int[] pixels;
  private int frameWidth;
  private int frameHeight;
  private boolean pixelsChanged;
  private boolean firstFrameRendered;
  private long framesRendered;

  // UI thread only
  private Bitmap bitmap;
  private volatile boolean mirror;
  private volatile RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Starts accepting frames. sharedContext is unused here; rendererEvents may be null. */
  public void init(EGLContext sharedContext, RendererCommon.RendererEvents rendererEvents) {
    synchronized (frameLock) {
      this.rendererEvents = rendererEvents;
      initialized = true;
      firstFrameRendered = false;
    }
  }

  public void setMirror(boolean mirror) {
    this.mirror = mirror;
    postInvalidate();
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    this.scalingType = scalingType;
    postInvalidate();
  }

  /** Number of frames taken since init(). */
  public long getFramesRendered() {
    synchronized (frameLock) {
      return framesRendered;
    }
  }

  @Override
  public void renderFrame(VideoRenderer.I420Frame frame) {
    boolean first = false;
    boolean resized = false;
    RendererCommon.RendererEvents events;
    synchronized (frameLock) {
      if (!initialized) {
        VideoRenderer.renderFrameDone(frame);
        return;
      }
      if (frameWidth != frame.width || frameHeight != frame.height || pixels == null) {
        resized = true;
        frameWidth = frame.width;
        frameHeight = frame.height;
        pixels = new int[frameWidth * frameHeight];
      }
      toArgb(frame, pixels);
      pixelsChanged = true;
      framesRendered++;
      if (!firstFrameRendered) {
        firstFrameRendered = true;
        first = true;
      }
      events = rendererEvents;
    }
    VideoRenderer.renderFrameDone(frame);
    if (events != null) {
      if (resized) {
        events.onFrameResolutionChanged(frame.width, frame.height, 0);
      }
      if (first) {
        events.onFirstFrameRendered();
      }
    }
    postInvalidate();
  }

  /** Stops accepting frames and forgets the last one. init() may be called again. */
  public void release() {
    synchronized (frameLock) {
      initialized = false;
      rendererEvents = null;
      pixels = null;
      frameWidth = 0;
      frameHeight = 0;
      pixelsChanged = true;
    }
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width;
    int height;
    synchronized (frameLock) {
      if (pixels == null) {
        bitmap = null;
        return;
      }
      width = frameWidth;
      height = frameHeight;
      if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixelsChanged = true;
      }
      if (pixelsChanged) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        pixelsChanged = false;
      }
    }
    int viewWidth = getWidth();
    int viewHeight = getHeight();
    if (viewWidth == 0 || viewHeight == 0) {
      return;
    }
    float fit = Math.min((float) viewWidth / width, (float) viewHeight / height);
    float fill = Math.max((float) viewWidth / width, (float) viewHeight / height);
    float scale;
    switch (scalingType) {
      case SCALE_ASPECT_FIT:
        scale = fit;
        break;
      case SCALE_ASPECT_FILL:
        scale = fill;
        break;
      default:
        // Fill, but keep at least 9/16 of the cropped side visible.
        scale = Math.min(fill, fit / 0.5625f);
        break;
    }
    float drawnWidth = width * scale;
    float drawnHeight = height * scale;
    destination.set((viewWidth - drawnWidth) / 2, (viewHeight - drawnHeight) / 2,
        (viewWidth + drawnWidth) / 2, (viewHeight + drawnHeight) / 2);
    canvas.save();
    canvas.clipRect(0, 0, viewWidth, viewHeight);
    canvas.drawColor(Color.BLACK);
    if (mirror) {
      canvas.scale(-1f, 1f, viewWidth / 2f, viewHeight / 2f);
    }
    canvas.drawBitmap(bitmap, null, destination, paint);
    canvas.restore();
  }

  /** BT.601 video range I420 to ARGB. */
  private static void toArgb(VideoRenderer.I420Frame frame, int[] out) {
    ByteBuffer yPlane = frame.yuvPlanes[0];
    ByteBuffer uPlane = frame.yuvPlanes[1];
    ByteBuffer vPlane = frame.yuvPlanes[2];
    int yStride = frame.yuvStrides[0];
    int uStride = frame.yuvStrides[1];
    int vStride = frame.yuvStrides[2];
    for (int row = 0; row < frame.height; row++) {
      int chromaRow = row / 2;
      for (int col = 0; col < frame.width; col++) {
        int c = (yPlane.get(row * yStride + col) & 0xff) - 16;
        int d = (uPlane.get(chromaRow * uStride + col / 2) & 0xff) - 128;
        int e = (vPlane.get(chromaRow * vStride + col / 2) & 0xff) - 128;
        int r = clamp((298 * c + 409 * e + 128) >> 8);
        int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
        int b = clamp((298 * c + 516 * d + 128) >> 8);
        out[row * frame.width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
      }
    }
  }

  private static int clamp(int value) {
    return value < 0 ? 0 : (value > 255 ? 255 : value);
  }
}
