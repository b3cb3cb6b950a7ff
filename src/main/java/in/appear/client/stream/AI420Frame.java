package in.appear.client.stream;

import java.nio.ByteBuffer;

import org.webrtc.VideoRenderer;

/**
 * A copy of an I420 frame that outlives it: the renderer hands the frame back once drawn, and a
 * snapshot is taken from the copy later.
 */
public class AI420Frame {
    public final int width;
    public final int height;
    public final int[] yuvStrides;
    public final ByteBuffer[] yuvPlanes;

    public AI420Frame(VideoRenderer.I420Frame frame) {
        width = frame.width;
        height = frame.height;
        yuvStrides = frame.yuvStrides.clone();
        yuvPlanes = new ByteBuffer[frame.yuvPlanes.length];
        for (int i = 0; i < yuvPlanes.length; i++) {
            ByteBuffer source = frame.yuvPlanes[i].duplicate();
            source.rewind();
            yuvPlanes[i] = ByteBuffer.allocate(source.remaining());
            yuvPlanes[i].put(source);
            yuvPlanes[i].rewind();
        }
    }
}
