// Plain stand-in for WebRTC's org.webrtc.RendererCommon (the native engine cannot run here).
package org.webrtc;

/** Types shared by the renderers. */
public class RendererCommon {

  /** Told about the frames a SurfaceViewRenderer shows; called on the thread that delivers frames. */
  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  /** How a frame is fitted into a view of another aspect ratio. */
  public enum ScalingType {
    /** Whole frame visible, bars on two sides. */
    SCALE_ASPECT_FIT,
    /** View filled, frame cropped. */
    SCALE_ASPECT_FILL,
    /** Between the two: cropped at most to a 9:16 / 16:9 compromise. */
    SCALE_ASPECT_BALANCED
  }

  private RendererCommon() {
  }
}
