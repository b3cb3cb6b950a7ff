/*
 * Plays video stickers over the video. Each showSticker call builds a new StickerWebView on the UI
 * thread, passes it the finished listener current at that moment, starts the sticker, and adds the
 * web view as one more child of this layout.
 */
package in.appear.client.ui.inroom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import in.appear.client.model.VideoSticker;
import in.appear.client.util.ApplicationContext;

public class VideoStickerView extends FrameLayout {

    private OnFinishedListener listener;

    public interface OnFinishedListener {
        void onStickerFinished();
    }

    public VideoStickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Several calls in a row stack their web views, and the newest view is drawn on top.
     */
    public void showSticker(final VideoSticker videoSticker) {
        ApplicationContext.runOnUiThread(new Runnable() {
            public void run() {
                final StickerWebView webView = new StickerWebView(getContext(), listener);
                webView.showSticker(videoSticker);
                addView(webView.getView());
            }
        });
    }
}
