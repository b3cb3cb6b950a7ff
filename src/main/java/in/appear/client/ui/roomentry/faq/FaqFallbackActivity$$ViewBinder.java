/*
 * Looks up the required view faq_fallback__webview in the source and stores it, cast to WebView,
 * in the activity's webView field; unbind sets that field back to null.
 */
package in.appear.client.ui.roomentry.faq;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import in.appear.client.R;

public class FaqFallbackActivity$$ViewBinder<T extends FaqFallbackActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.faq_fallback__webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.faq_fallback__webview, "field 'webView'");
  }

  @Override public void unbind(T target) {
    target.webView = null;
  }
}
