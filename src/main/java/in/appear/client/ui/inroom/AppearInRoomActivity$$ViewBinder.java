/*
 * Connects the nine view fields of the room activity to the views in its inflated layout, and
 * clears them again. bind looks up each view by its resource id in the given source and casts it
 * to the field's declared type. unbind sets every one of those fields back to null.
 */
package in.appear.client.ui.inroom;

import android.view.View;

import butterknife.ButterKnife;

import in.appear.client.R;

public class AppearInRoomActivity$$ViewBinder<T extends AppearInRoomActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The order of lookups does not matter, because each field depends only on its own id. The
   * quoted "field '…'" text is used only to describe the failing field when a lookup or cast
   * fails.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails at once when the layout lacks this id. A layout missing any of these
    // views therefore stops binding instead of leaving a null field behind.
    view = finder.findRequiredView(source, R.id.room__containing_layout, "field 'slideLayout'");
    target.slideLayout = finder.castView(view, R.id.room__containing_layout, "field 'slideLayout'");
    view = finder.findRequiredView(source, R.id.room__room_view, "field 'appearInRoomView'");
    target.appearInRoomView = finder.castView(view, R.id.room__room_view, "field 'appearInRoomView'");
    view = finder.findRequiredView(source, R.id.room__chat_container, "field 'chatContainer'");
    target.chatContainer = finder.castView(view, R.id.room__chat_container, "field 'chatContainer'");
    view = finder.findRequiredView(source, R.id.room__chat_view, "field 'chatView'");
    target.chatView = finder.castView(view, R.id.room__chat_view, "field 'chatView'");
    view = finder.findRequiredView(source, R.id.in_room__knocker_view, "field 'knockerView'");
    target.knockerView = finder.castView(view, R.id.in_room__knocker_view, "field 'knockerView'");
    view = finder.findRequiredView(source, R.id.room__message_input, "field 'messageInput'");
    target.messageInput = finder.castView(view, R.id.room__message_input, "field 'messageInput'");
    view = finder.findRequiredView(source, R.id.room__background_image, "field 'roomBackgroundImage'");
    target.roomBackgroundImage = finder.castView(view, R.id.room__background_image, "field 'roomBackgroundImage'");
    view = finder.findRequiredView(source, R.id.in_room__chat_toast_view, "field 'chatToast'");
    target.chatToast = finder.castView(view, R.id.in_room__chat_toast_view, "field 'chatToast'");
    view = finder.findRequiredView(source, R.id.room__drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.room__drawer_layout, "field 'drawerLayout'");
  }

  /**
   * Nulls the same nine fields that bind sets, so the activity stops holding views after
   * unbinding. bind has to run again before any of these fields is used.
   */
  @Override public void unbind(T target) {
    target.slideLayout = null;
    target.appearInRoomView = null;
    target.chatContainer = null;
    target.chatView = null;
    target.knockerView = null;
    target.messageInput = null;
    target.roomBackgroundImage = null;
    target.chatToast = null;
    target.drawerLayout = null;
  }
}
