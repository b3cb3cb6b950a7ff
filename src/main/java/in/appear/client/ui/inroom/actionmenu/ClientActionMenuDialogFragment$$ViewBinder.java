/*
 * Binds the four action rows of ClientActionMenuDialogFragment. For each row id it finds the
 * required view, casts it into the fragment's package-visible field, and attaches a debounced
 * click listener that forwards to the matching handler. unbind later clears the four fields.
 */
package in.appear.client.ui.inroom.actionmenu;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import in.appear.client.R;

public class ClientActionMenuDialogFragment$$ViewBinder<T extends ClientActionMenuDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is used in the error raised when the layout lacks this id. It names
    // both the field and the method that depend on the view.
    view = finder.findRequiredView(source, R.id.client_action_menu__kick_action, "field 'kickContainer' and method 'onKickActionClicked'");
    target.kickContainer = finder.castView(view, R.id.client_action_menu__kick_action, "field 'kickContainer'");
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a double tap runs the handler
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onKickActionClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.client_action_menu__block_action, "field 'blockContainer' and method 'onBlockActionClicked'");
    target.blockContainer = finder.castView(view, R.id.client_action_menu__block_action, "field 'blockContainer'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBlockActionClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.client_action_menu__mute_audio_action, "field 'muteAudioContainer' and method 'onMuteAudioActionClicked'");
    target.muteAudioContainer = finder.castView(view, R.id.client_action_menu__mute_audio_action, "field 'muteAudioContainer'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onMuteAudioActionClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.client_action_menu__grant_membership_action, "field 'grantMembershipContainer' and method 'onGrantMembershipActionClicked'");
    target.grantMembershipContainer = finder.castView(view, R.id.client_action_menu__grant_membership_action, "field 'grantMembershipContainer'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onGrantMembershipActionClicked(p0);
      }
    });
  }

  /**
   * Only the field references are cleared here; the click listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.kickContainer = null;
    target.blockContainer = null;
    target.muteAudioContainer = null;
    target.grantMembershipContainer = null;
  }
}
