/*
 * Holds one WebRTC EGL context so renderers can share it, and releases that context on request.
 */
package in.appear.client.stream;

import in.appear.client.util.LogUtil;

import javax.microedition.khronos.egl.EGLContext;

import org.webrtc.EglBase;

public class AIEglBase {
    private final EglBase eglBase = new EglBase();

    public EGLContext getContext() {
        return eglBase.getContext();
    }

    public void release() {
        // A RuntimeException from release is only logged, so releasing twice does not crash.
        try {
            eglBase.release();
        } catch (RuntimeException ex) {
            LogUtil.print(this.getClass(), "Releasing when already released. " + ex);
        }
    }
}
