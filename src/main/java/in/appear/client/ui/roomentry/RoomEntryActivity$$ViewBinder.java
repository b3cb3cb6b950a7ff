/*
 * Binds the room entry screen's views to the activity's fields and wires the FAQ button's click to
 * the activity. bind looks up each view by id through the finder and casts it to the field's type;
 * ButterKnife's findRequiredView fails with an exception if the layout lacks the id. unbind nulls
 * those same fields so the activity stops holding views.
 */
package in.appear.client.ui.roomentry;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import in.appear.client.R;

/**
 * Parameterised on the activity type, so one binder also serves subclasses of the activity.
 */
public class RoomEntryActivity$$ViewBinder<T extends RoomEntryActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The description strings name the field or method being filled and only appear in the message
   * thrown when a view is missing.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_start, "field 'startButton'");
    target.startButton = finder.castView(view, R.id.btn_start, "field 'startButton'");
    view = finder.findRequiredView(source, R.id.btn_login, "field 'loginButton'");
    target.loginButton = finder.castView(view, R.id.btn_login, "field 'loginButton'");
    view = finder.findRequiredView(source, R.id.btn_sign_up, "field 'signUpButton'");
    target.signUpButton = finder.castView(view, R.id.btn_sign_up, "field 'signUpButton'");
    // The anonymous-user button group is used as a plain View, so it is stored without a cast.
    view = finder.findRequiredView(source, R.id.room_entry__anon_user_buttons, "field 'anonUserButtons'");
    target.anonUserButtons = view;
    view = finder.findRequiredView(source, R.id.room_input, "field 'roomNameInput'");
    target.roomNameInput = finder.castView(view, R.id.room_input, "field 'roomNameInput'");
    view = finder.findRequiredView(source, R.id.bg_image, "field 'backgroundImage'");
    target.backgroundImage = finder.castView(view, R.id.bg_image, "field 'backgroundImage'");
    view = finder.findRequiredView(source, R.id.profile_button, "field 'profileButton'");
    target.profileButton = finder.castView(view, R.id.profile_button, "field 'profileButton'");
    view = finder.findRequiredView(source, R.id.room_entry__room_list_container, "field 'roomListContainer'");
    target.roomListContainer = finder.castView(view, R.id.room_entry__room_list_container, "field 'roomListContainer'");
    // The FAQ button gets no field; it is looked up only to attach a click handler.
    view = finder.findRequiredView(source, R.id.room_entry__faq_button, "method 'onClickFaqButton'");
    // The debouncing listener ignores a second click arriving in the same frame, so a fast double
    // tap opens the FAQ once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickFaqButton();
      }
    });
  }

  /**
   * Only the fields are cleared; the FAQ click listener stays on its view.
   */
  @Override public void unbind(T target) {
    target.startButton = null;
    target.loginButton = null;
    target.signUpButton = null;
    target.anonUserButtons = null;
    target.roomNameInput = null;
    target.backgroundImage = null;
    target.profileButton = null;
    target.roomListContainer = null;
  }
}
