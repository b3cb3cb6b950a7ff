/*
 * Holds a transparent WebView with JavaScript turned on that plays one sticker page and then
 * removes itself. showSticker makes the view visible and loads the sticker URL. When loading
 * finishes, a ten-second timeout is posted. The page can end sooner by calling animationComplete
 * on the injected "appearin" object. Both paths run ResetWebViewRunnable on the main thread, which
 * blanks, detaches and drops the WebView and then notifies the listener. The WebView must have a
 * parent when the reset runs. Afterwards webView is null, so getView and showSticker apply only
 * before then.
 */
package in.appear.client.ui.inroom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import in.appear.client.model.VideoSticker;
import in.appear.client.util.ApplicationContext;

public class StickerWebView {

    /**
     * The longest a sticker stays up after its page loads: 10,000 ms.
     */
    private static final long MAX_ANIMATION_TIME_IN_MILLIS = 10 * 1000;
    private final Handler stickerHandler;
    private final Runnable finishedRunnable;

    private final Context context;
    private final VideoStickerView.OnFinishedListener listener;

    private WebView webView;

    public StickerWebView(Context context, VideoStickerView.OnFinishedListener listener) {
        // Bound to the main looper, so the timeout changes the view on the UI thread whatever
        // thread built this object.
        this.stickerHandler = new Handler(Looper.getMainLooper());
        this.finishedRunnable = new ResetWebViewRunnable();
        this.context = context;
        this.listener = listener;
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        if (this.webView == null) {
            webView = new WebView(context);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setVisibility(View.INVISIBLE);
            webView.setInitialScale(1);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    stickerHandler.postDelayed(finishedRunnable, MAX_ANIMATION_TIME_IN_MILLIS);
                }
            });
            // The JavaScript bridge is added only from API 17 up. Below that, only the timeout
            // ends a sticker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.addJavascriptInterface(new AnimationJavascriptInterface(finishedRunnable), "appearin");
            }
        }

    }

    public void showSticker(VideoSticker videoSticker) {
        // Removes a timeout still pending from a previous sticker so that it cannot cut the new
        // one short.
        stopAnimationTimeout();
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(videoSticker.getStickerUrl().toString());
    }

    public WebView getView() {
        return webView;
    }

    private void stopAnimationTimeout() {
        stickerHandler.removeCallbacks(finishedRunnable);
    }

    private final class ResetWebViewRunnable implements Runnable {

        public static final String ABOUT_BLANK = "about:blank";

        @Override
        public void run() {
            // The checks make a second trigger do nothing. This covers a duplicate JavaScript
            // callback, and the timeout that the about:blank load below posts once webView is
            // already null.
            if (webView != null && !ABOUT_BLANK.equals(webView.getUrl())) {
                stopAnimationTimeout();
                webView.setVisibility(View.INVISIBLE);
                webView.loadUrl(ABOUT_BLANK);
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView = null;
                if (listener != null) {
                    listener.onStickerFinished();
                }
            }
        }
    }

    private static final class AnimationJavascriptInterface {

        private final Runnable onAnimationComplete;

        AnimationJavascriptInterface(Runnable onAnimationComplete) {
            this.onAnimationComplete = onAnimationComplete;
        }

        @JavascriptInterface
        public void animationComplete() {
            // Bridge methods are called off the UI thread, so the reset is handed to the UI thread
            // before it touches the view.
            ApplicationContext.runOnUiThread(onAnimationComplete);
        }
    }
}
