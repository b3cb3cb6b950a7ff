/*
 * Butter Knife binder for GrantedMembershipLifecycleDialogFragment. bind finds the backdrop view,
 * failing if it is absent from the layout, and sends its clicks to onBackdropClicked through a
 * debouncing listener. No fields are bound, so unbind has nothing to clear.
 */
package in.appear.client.ui.inroom.membership;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import in.appear.client.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class GrantedMembershipLifecycleDialogFragment$$ViewBinder<T extends GrantedMembershipLifecycleDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grant_membership_backdrop, "method 'onBackdropClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onBackdropClicked(p0);
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
