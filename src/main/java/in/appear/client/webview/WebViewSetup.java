package in.appear.client.webview;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import in.appear.client.BuildConfig;
import in.appear.client.MainActivity;

/**
 * Settings for the WebView of MainActivity, which shows the video chat web pages.
 */
public final class WebViewSetup {

    private WebViewSetup() {
    }

    /**
     * Settings shared by every WebView of the app: page debugging is open in debug builds only.
     * Call it before the first WebView is configured.
     */
    public static void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }
    }

    /**
     * Enables what a video page needs: JavaScript, DOM storage (the page keeps its state there)
     * and media that starts playing without a tap, so remote streams play as they arrive.
     */
    public static void configure(WebView webView, MainActivity activity) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }
}
