/*
 * Butter Knife binder for OfferedMembershipFragment. bind finds the accept button, stores it in
 * acceptButton and sends its clicks to onAcceptButtonClicked through a debouncing listener, then
 * finds the header TextView and stores it in headerText. Each lookup fails if its id is missing
 * from the layout. unbind nulls both fields but leaves the click listener on the button.
 */
package in.appear.client.ui.inroom.membership;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import in.appear.client.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class OfferedMembershipFragment$$ViewBinder<T extends OfferedMembershipFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.offered_membership_accept_button, "field 'acceptButton' and method 'onAcceptButtonClicked'");
    target.acceptButton = finder.castView(view, R.id.offered_membership_accept_button, "field 'acceptButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAcceptButtonClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.offered_membership_header, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.offered_membership_header, "field 'headerText'");
  }

  @Override public void unbind(T target) {
    target.acceptButton = null;
    target.headerText = null;
  }
}
