/*
 * Butter Knife binder for MembershipCongratulationsFragment. bind finds the message TextView and
 * stores it in message, then sends close-button clicks to onCloseButtonClicked through a
 * debouncing listener. Either lookup fails if its id is missing from the layout. unbind nulls
 * message so the fragment keeps no reference to the old view.
 */
package in.appear.client.ui.inroom.membership;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import in.appear.client.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class MembershipCongratulationsFragment$$ViewBinder<T extends MembershipCongratulationsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.membership_congratulations_message, "field 'message'");
    target.message = finder.castView(view, R.id.membership_congratulations_message, "field 'message'");
    view = finder.findRequiredView(source, R.id.membership_congratulations_close_btn, "method 'onCloseButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onCloseButtonClicked(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.message = null;
  }
}
