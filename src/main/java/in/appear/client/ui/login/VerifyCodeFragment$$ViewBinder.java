/*
 * Binds the verify-code screen's views into a VerifyCodeFragment and wires their listeners. Editor
 * actions on the code input go to the fragment's onEditorAction, and verify-button clicks go to
 * onVerifyButtonClicked. bind must run once the layout is inflated, and unbind clears both fields
 * so the fragment no longer holds the views.
 */
package in.appear.client.ui.login;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import in.appear.client.R;

public class VerifyCodeFragment$$ViewBinder<T extends VerifyCodeFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.verify_code_input, "field 'codeInput' and method 'onEditorAction'");
    target.codeInput = finder.castView(view, R.id.verify_code_input, "field 'codeInput'");
    ((TextView) view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
          // The handler's boolean is passed back unchanged, so only actions the fragment consumes
          // count as handled.
          return target.onEditorAction(p0, p1, p2);
        }
      });
    view = finder.findRequiredView(source, R.id.verify_code_verify_btn, "field 'verifyCodeBtn' and method 'onVerifyButtonClicked'");
    target.verifyCodeBtn = finder.castView(view, R.id.verify_code_verify_btn, "field 'verifyCodeBtn'");
    // The debouncing listener drops rapid repeat taps, so one burst of taps starts one
    // verification.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onVerifyButtonClicked(p0);
        }
      });
  }

  @Override public void unbind(T target) {
    target.codeInput = null;
    target.verifyCodeBtn = null;
  }
}
