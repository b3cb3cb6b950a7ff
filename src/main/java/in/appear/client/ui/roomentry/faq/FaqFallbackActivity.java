/*
 * Shows the backend's FAQ page in a JavaScript-enabled WebView whose client keeps the user from
 * following links or driving the page with keys.
 */
package in.appear.client.ui.roomentry.faq;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;
import butterknife.ButterKnife;

import in.appear.client.R;
import in.appear.client.ui.BaseActivity;
import in.appear.client.util.Constants;

public class FaqFallbackActivity extends BaseActivity {

  @Bind(R.id.faq_fallback__webview) WebView webView;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_faq_fallback);
    // Binding fills webView, so it must run before initWebview, which would otherwise dereference
    // null.
    ButterKnife.bind(this);
    initWebview();
  }

  private void initWebview() {
    webView.loadUrl(Constants.BACKEND_HOST + "/information/faq/");
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webView.setWebViewClient(new NoClickWebViewClient());
  }

  /**
   * Returning true from both callbacks means the WebView loads no clicked URL itself and handles
   * no key events, so link taps leave the shown page in place.
   */
  private class NoClickWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return true;
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
      return true;
    }
  }
}
