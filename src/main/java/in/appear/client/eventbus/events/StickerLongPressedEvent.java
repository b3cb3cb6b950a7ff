/*
 * Event carrying the video sticker that received a long press, for subscribers on the event bus.
 */
package in.appear.client.eventbus.events;

import in.appear.client.model.VideoSticker;

public class StickerLongPressedEvent {
    private final VideoSticker videoSticker;

    public StickerLongPressedEvent(VideoSticker videoSticker) {
        this.videoSticker = videoSticker;
    }

    public VideoSticker getVideoSticker() {
        return videoSticker;
    }
}
