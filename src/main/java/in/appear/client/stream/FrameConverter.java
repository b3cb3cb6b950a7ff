/*
 * Turns an I420 frame, which has separate Y, U and V planes with per-plane row strides, into an
 * Android NV21 YuvImage. NV21 holds the full Y plane followed by interleaved V and U samples.
 * asYuvImage copies whole planes when the strides carry no padding. Otherwise it copies pixel by
 * pixel to skip the padding.
 */
package in.appear.client.stream;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FrameConverter {

    private final AI420Frame frame;

    public FrameConverter(AI420Frame frame) {
        this.frame = frame;
    }

    private void copyPlane(ByteBuffer src, ByteBuffer dst) {
        ((Buffer) src).position(0).limit(src.capacity());
        dst.put(src);
        ((Buffer) dst).position(0).limit(dst.capacity());
    }

    public YuvImage asYuvImage() {
        // Any stride wider than its tight width (width for Y, width / 2 for U and V) means padded
        // rows. For example, width 640 with strides 640, 320 and 320 takes convertNormally.
        return frame.yuvStrides[0] != frame.width ? convertLineByLine(frame) :
            frame.yuvStrides[1] != frame.width / 2 ? convertLineByLine(frame) :
                frame.yuvStrides[2] != frame.width / 2 ? convertLineByLine(frame) :
                    convertNormally();
    }

    private YuvImage convertNormally() {

        byte[] bytes = new byte[frame.yuvStrides[0] * frame.height +
            frame.yuvStrides[1] * frame.height / 2 +
            frame.yuvStrides[2] * frame.height / 2];

        ByteBuffer tmp = ByteBuffer.wrap(bytes, 0, frame.width * frame.height);
        copyPlane(frame.yuvPlanes[0], tmp);

        // NV21 stores chroma interleaved after the Y plane: V at even offsets, U at odd offsets
        byte[] tmpArray = new byte[frame.width / 2 * frame.height / 2];
        tmp = ByteBuffer.wrap(tmpArray, 0, frame.width / 2 * frame.height / 2);
        copyPlane(frame.yuvPlanes[2], tmp);
        for (int row = 0; row < frame.height / 2; ++row) {
            for (int col = 0; col < frame.width / 2; ++col) {
                // For a 4x2 frame, Y fills bytes 0-7, V goes to bytes 8 and 10, and U (below) to 9
                // and 11.
                bytes[frame.width * frame.height + frame.width * row + col * 2] = tmpArray[frame.width * row / 2 + col];
            }
        }
        // tmp is reused for U. This works because the V samples were already copied into bytes
        // above.
        copyPlane(frame.yuvPlanes[1], tmp);
        for (int row = 0; row < frame.height / 2; ++row) {
            for (int col = 0; col < frame.width / 2; ++col) {
                bytes[frame.width * frame.height + frame.width * row + col * 2 + 1] = tmpArray[frame.width * row / 2 + col];
            }
        }

        return new YuvImage(bytes, ImageFormat.NV21, frame.width, frame.height, null);
    }

    private YuvImage convertLineByLine(AI420Frame src) {

        byte[] bytes = new byte[src.width * src.height * 3 / 2];
        int pos = 0;

        for (int row = 0; row < src.height; ++row) {
            for (int col = 0; col < src.width; ++col) {
                // Reads each plane's backing array, so the buffers must be array-backed. For
                // example, width 3 with stride 4 starts row 1 at index 4.
                bytes[pos++] = src.yuvPlanes[0].array()[src.yuvStrides[0] * row + col];
            }
        }
        for (int row = 0; row < src.height / 2; ++row) {
            for (int col = 0; col < src.width / 2; ++col) {
                bytes[pos++] = src.yuvPlanes[2].array()[src.yuvStrides[2] * row + col];
                bytes[pos++] = src.yuvPlanes[1].array()[src.yuvStrides[1] * row + col];
            }
        }

        return new YuvImage(bytes, ImageFormat.NV21, src.width, src.height, null);
    }

}
