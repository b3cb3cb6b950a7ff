/*
 * Renders WebRTC video frames. Once marked as the local camera view, it mirrors the picture, keeps
 * the latest frame and supplies snapshot events on the event bus. Each snapshot event carries that
 * frame as an NV21 YuvImage built by FrameConverter, or null if no frame has arrived yet. Frames
 * are kept and events produced only after markAsLocalStreamView, and release unregisters from the
 * bus.
 */
package in.appear.client.stream;

import android.content.Context;
import android.graphics.YuvImage;
import android.util.AttributeSet;

import com.squareup.otto.Produce;

import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.ChatSnapshotEvent;
import in.appear.client.eventbus.events.KnockSnapshotEvent;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class AISurfaceViewRenderer extends SurfaceViewRenderer {
    /**
     * Set only by markAsLocalStreamView. It decides whether frames are kept and whether release
     * unregisters.
     */
    private boolean isLocalStreamView = false;
    private AI420Frame lastFrame;

    public AISurfaceViewRenderer(Context context) {
        super(context);
        initDefaultProperties();
    }

    public AISurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaultProperties();
    }

    private void initDefaultProperties() {
        setMirror(false);
        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
    }

    public final void markAsLocalStreamView() {
        // After registering, Otto calls the @Produce methods below whenever a subscriber registers
        // for those event types.
        EventBus.get().register(this);
        initLocalProperties();

        isLocalStreamView = true;
    }

    private void initLocalProperties() {
        setMirror(true);
        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        super.renderFrame(frame);
        if (isLocalStreamView) {
            // Only the most recent frame is held. Each render replaces it after the superclass has
            // drawn the frame.
            lastFrame = new AI420Frame(frame);
        }
    }

    @Override
    public void release() {
        if (isLocalStreamView) {
            EventBus.safeUnregister(this);
        }
        super.release();
    }

    @Produce
    public KnockSnapshotEvent produceKnockSnapshot() {
        return new KnockSnapshotEvent(getLastRenderedFrame());
    }

    @Produce
    public ChatSnapshotEvent produceChatSnapshot() {
        return new ChatSnapshotEvent(getLastRenderedFrame());
    }

    public YuvImage getLastRenderedFrame() {
        if (lastFrame == null) {
            return null;
        } else {
            FrameConverter converter = new FrameConverter(lastFrame);
            return converter.asYuvImage();
        }
    }

}
