/*
 * Turns a camera YUV frame into a small JPEG data URI during construction. The frame is compressed
 * to JPEG at quality 50 and decoded into a bitmap. The bitmap is then shrunk by an integer factor,
 * rotated 270 degrees when its shape does not match the screen orientation, re-encoded at quality
 * 50 and Base64 encoded. When the frame is null, only an error is logged and the snapshot stays
 * null.
 */
package in.appear.client.eventbus.events;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;

import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;

import java.io.ByteArrayOutputStream;

/**
 * Posted so subscribers can use the captured image
 */
public class ChatSnapshotEvent {
  private String base64EncodedSnapshot;

  public ChatSnapshotEvent(YuvImage frame) {
    if (frame == null) {
      LogUtil.error(getClass(), "ChatSnapshot frame was null");
    } else {
      scaleFrameToValidSize(frame);
    }
  }

  private void scaleFrameToValidSize(YuvImage frame) {
    Bitmap scaledBitmap = createScaledBitmapFromFrame(frame);
    base64EncodedSnapshot = base64Encode(scaledBitmap);
  }

  private Bitmap createScaledBitmapFromFrame(YuvImage frame) {
    // TODO: scale first- makes things quicker
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The crop rectangle covers the whole frame.
    frame.compressToJpeg(new Rect(0, 0, frame.getWidth(), frame.getHeight()), 50, baos);
    Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
    return scaleAndRotateBitmap(bitmap);
  }

  private Bitmap scaleAndRotateBitmap(Bitmap bitmap) {
    // The factor comes from integer division by 80, with a minimum of 1. For example, 640x480
    // gives max(8, 6) = 8, so the result is 80x60. A 100x90 frame gives 1 and is kept at 100x90,
    // so sides can exceed 80 but stay below 160.
    int scaleFactor = Math.max(1, Math.max(bitmap.getWidth() / 80, bitmap.getHeight() / 80));
    Matrix matrix = new Matrix();
    matrix.postRotate(270);

    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scaleFactor, bitmap.getHeight() / scaleFactor, true);

    // Rotation uses the scaled bitmap, so the matrix only turns the small image.
    if (needToRotate(scaledBitmap)) {
      scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
    }
    return scaledBitmap;
  }

  private boolean needToRotate(Bitmap scaledBitmap) {
    boolean rotate = true;
    int orientation = ApplicationContext.get().getResources().getConfiguration().orientation;
    // Portrait wants height at least equal to width, otherwise width at least equal to height. A
    // square image is never rotated.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      if (scaledBitmap.getWidth() <= scaledBitmap.getHeight()) {
        rotate = false;
      }
    } else {
      if (scaledBitmap.getHeight() <= scaledBitmap.getWidth()) {
        rotate = false;
      }
    }
    return rotate;
  }

  private String base64Encode(Bitmap scaledBitmap) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
    // NO_WRAP keeps the Base64 text free of line breaks, so the data URI stays a single unbroken
    // string.
    return "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
  }

  public String getBase64EncodedSnapshot() {
    return base64EncodedSnapshot;
  }
}
