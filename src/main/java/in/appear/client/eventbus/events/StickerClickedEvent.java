/*
 * Event carrying the video sticker that was tapped, so bus subscribers can act on that sticker.
 */
package in.appear.client.eventbus.events;

import in.appear.client.model.VideoSticker;

public class StickerClickedEvent {
    private final VideoSticker videoSticker;

    public StickerClickedEvent(VideoSticker videoSticker) {
        this.videoSticker = videoSticker;
    }

    public VideoSticker getVideoSticker() {
        return videoSticker;
    }
}
