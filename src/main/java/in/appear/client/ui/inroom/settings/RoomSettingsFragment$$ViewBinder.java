/*
 * Connects RoomSettingsFragment to its inflated layout. It looks up the members RecyclerView and
 * the notifications subtext by id, failing if either is missing, and assigns them to the
 * fragment's package-visible fields. It also sends clicks on the notifications container,
 * debounced, to onNotificationsListItemClicked.
 */
package in.appear.client.ui.inroom.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import in.appear.client.R;

public class RoomSettingsFragment$$ViewBinder<T extends RoomSettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.room_settings__members_list, "field 'membersList'");
    target.membersList = finder.castView(view, R.id.room_settings__members_list, "field 'membersList'");
    view = finder.findRequiredView(source, R.id.room_settings__notifications_subtext, "field 'mutedUntilText'");
    target.mutedUntilText = finder.castView(view, R.id.room_settings__notifications_subtext, "field 'mutedUntilText'");
    view = finder.findRequiredView(source, R.id.room_settings__notifications_container, "method 'onNotificationsListItemClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onNotificationsListItemClicked(p0);
      }
    });
  }

  /**
   * Only the two fields are cleared; the click listener set in bind stays on the container view.
   */
  @Override public void unbind(T target) {
    target.membersList = null;
    target.mutedUntilText = null;
  }
}
