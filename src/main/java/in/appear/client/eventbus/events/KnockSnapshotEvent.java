/*
 * Turns a camera YUV frame into a JPEG data URI during construction. The frame is compressed to
 * JPEG at quality 50 and decoded into a bitmap, then scaled to half its width and height without
 * rotation. The result is re-encoded at quality 80 and Base64 encoded. A null frame is logged and
 * leaves the snapshot null.
 */
package in.appear.client.eventbus.events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;

import in.appear.client.util.LogUtil;

import java.io.ByteArrayOutputStream;

/**
 * Posted so subscribers can use the captured image
 */
public class KnockSnapshotEvent {
  private final String base64EncodedSnapshot;

  public KnockSnapshotEvent(YuvImage frame) {
    if (frame == null) {
      LogUtil.error(getClass(), "KnockSnapshot frame was null");
      // The field is final, so both branches must assign it.
      base64EncodedSnapshot = null;
    } else {
      Bitmap scaledBitmap = createScaledBitmap(frame);
      base64EncodedSnapshot = base64Encode(scaledBitmap);
    }
  }

  private Bitmap createScaledBitmap(YuvImage frame) {
    // TODO: scale first- makes things quicker
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    frame.compressToJpeg(new Rect(0, 0, frame.getWidth(), frame.getHeight()), 50, baos);
    Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
    // The halving uses integer division on the frame's size, so a 641x481 frame becomes 320x240.
    return Bitmap.createScaledBitmap(bitmap, frame.getWidth() / 2, frame.getHeight() / 2, true);
  }

  private String base64Encode(Bitmap scaledBitmap) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
    return "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
  }

  public String getBase64EncodedSnapshot() {
    return base64EncodedSnapshot;
  }
}
