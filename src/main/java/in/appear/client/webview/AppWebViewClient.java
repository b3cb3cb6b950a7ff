package in.appear.client.webview;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.appear.client.MainActivity;
import in.appear.client.R;

/**
 * Keeps the pages of the web host in the app and sends links to other hosts to the system. A room
 * page needs the camera and microphone, so it loads only once the app holds those permissions.
 */
public class AppWebViewClient extends WebViewClient {

    private final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Another host opens outside the app (ACTION_VIEW). A room page of the web host loads here at
     * once when no permission is missing; otherwise the permissions are asked for first and
     * MainActivity loads the page when they are granted. Other pages of the web host, such as the
     * entry page, load as usual.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        boolean isHandled = true;

        if (!isOnWebHost(uri)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if (!isRoomPage(url, uri)) {
            isHandled = false;
        } else if (activity.hasMissingPermissions()) {
            activity.requestPermissionsThenLoad(url);
        } else {
            view.loadUrl(url);
        }
        return isHandled;
    }

    /**
     * Back leaves the app from the entry page: its history is dropped once it has loaded.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (isEntryPage(url)) {
            activity.clearHistory();
        }
    }

    /**
     * The web host is the entry page's, which MainActivity loads first.
     */
    private boolean isOnWebHost(Uri uri) {
        String webHost = Uri.parse(activity.getString(R.string.url_entry_point)).getHost();
        return webHost != null && webHost.equalsIgnoreCase(uri.getHost());
    }

    /**
     * A room page is any page of the web host with a path, for example "/myroom", except the
     * entry page.
     */
    private boolean isRoomPage(String url, Uri uri) {
        String path = uri.getPath();
        return !TextUtils.isEmpty(path) && !path.equals("/") && !isEntryPage(url);
    }

    /**
     * A trailing slash makes no difference, since the WebView may report the page with one.
     */
    private boolean isEntryPage(String url) {
        String entryPoint = activity.getString(R.string.url_entry_point);
        return withoutTrailingSlash(entryPoint).equals(withoutTrailingSlash(url));
    }

    private String withoutTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
