/*
 * Looks up the required room_list__room_name view in each row and stores it, cast to TextView, in
 * the holder's roomNameView; unbind clears that field.
 */
package in.appear.client.ui.util;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import in.appear.client.R;

public class RoomListAdapter$ViewHolder$$ViewBinder<T extends RoomListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.room_list__room_name, "field 'roomNameView'");
    target.roomNameView = finder.castView(view, R.id.room_list__room_name, "field 'roomNameView'");
  }

  @Override public void unbind(T target) {
    target.roomNameView = null;
  }
}
