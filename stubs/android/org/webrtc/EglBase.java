// Plain stand-in for WebRTC's org.webrtc.EglBase (the native engine cannot run here).
package org.webrtc;

import javax.microedition.khronos.egl.EGLContext;

/**
 * The shared EGL context of the renderers. Nothing is drawn with OpenGL here, and no EGLContext
 * object can even be made under Robolectric (its class initialiser loads native EGL), so
 * getContext() answers null: "no shared context", which SurfaceViewRenderer.init accepts.
 * release() a second time throws, as the engine does; so does getContext() after release().
 */
public class EglBase {
  private boolean released;

  public EglBase() {
  }

  public synchronized EGLContext getContext() {
    if (released) {
      throw new RuntimeException("EglBase has been released");
    }
    return null;
  }

  public synchronized void release() {
    if (released) {
      throw new RuntimeException("EglBase already released");
    }
    released = true;
  }
}
