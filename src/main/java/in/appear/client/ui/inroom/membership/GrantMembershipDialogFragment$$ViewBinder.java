/*
 * Butter Knife binder that wires GrantMembershipDialogFragment to its view. bind finds the message
 * TextView and stores it in messageText, then sends accept-button clicks to
 * onGrantMembershipAcceptedButtonClicked through a debouncing listener that drops rapid repeat
 * clicks. findRequiredView fails if either id is missing from the layout. unbind clears only
 * messageText, so the click listener stays on the button.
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
public class GrantMembershipDialogFragment$$ViewBinder<T extends GrantMembershipDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grant_membership_message, "field 'messageText'");
    target.messageText = finder.castView(view, R.id.grant_membership_message, "field 'messageText'");
    view = finder.findRequiredView(source, R.id.grant_membership_accept_button, "method 'onGrantMembershipAcceptedButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onGrantMembershipAcceptedButtonClicked(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.messageText = null;
  }
}
