/*
 * Builds the 'video_sticker' socket event, sending the sticker id read from a VideoSticker under
 * "stickerId" in the single object of the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import android.support.annotation.NonNull;

import in.appear.client.model.VideoSticker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'video_sticker',
 * eventData: [
 * {
 * stickerId: ID
 * }
 * ]
 * }
 */
public class OutgoingVideoStickerEvent extends OutgoingEvent {

    private final String stickerId;

    public OutgoingVideoStickerEvent(@NonNull VideoSticker videoSticker) {
        // The @NonNull annotation does not stop a null at run time, so this check throws the
        // NullPointerException itself.
        if (videoSticker == null) {
            throw new NullPointerException("VideoSticker can not be null");
        }

        // Only the id is kept, and it is read once here; a null id would leave the "stickerId" key
        // out, since org.json drops null values.
        this.stickerId = videoSticker.getStickerId();
    }

    @Override
    public String getName() {
        return "video_sticker";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray videoStickerEvent = new JSONArray();
        try {
            videoStickerEvent.put(new JSONObject()
                            .put("stickerId", stickerId)
            );
        } catch (JSONException ex) {
            // A JSONException is logged and an empty array is returned.
            handleJsonException(ex);
        }
        return videoStickerEvent;
    }

}
