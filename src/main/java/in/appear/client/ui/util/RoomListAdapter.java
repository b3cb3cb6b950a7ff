/*
 * Feeds the logged-in user's rooms to a RecyclerView. Refresh pulls the room-role list, sorts it
 * and notifies the view. The view then creates a holder per row from room_list_item_view and binds
 * the room name into it. An optional listener receives the room of a tapped row.
 */
package in.appear.client.ui.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import in.appear.client.R;
import in.appear.client.model.ListableRoom;
import in.appear.client.user.LoggedInUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoomListAdapter extends RecyclerView.Adapter<RoomListAdapter.ViewHolder>  {
  private final LoggedInUser user;
  private final LayoutInflater inflater;
  private List<ListableRoom> rooms = new ArrayList<>();
  private OnItemClickListener listener;

  public RoomListAdapter(Context context, LoggedInUser user) {
    this.user = user;
    inflater = LayoutInflater.from(context);
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = inflater.inflate(R.layout.room_list_item_view, parent, false);
    return new ViewHolder(v);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    final ListableRoom followedRoom = rooms.get(position);
    RoomName roomName = followedRoom.getRoomName();
    // Names are shown without their leading slash, e.g. "/lobby" shows as "lobby"; a room without
    // a name shows empty text.
    holder.roomNameView.setText(roomName != null ? roomName.toStringWithoutSlashPrefix() : "");
    // The click listener is attached only while binding, so rows bound before
    // setOnItemClickListener get it only when they are bound again.
    if (listener != null) {
      attachItemClickListener(holder, followedRoom);
    }
  }

  private void attachItemClickListener(ViewHolder holder, final ListableRoom followedRoom) {
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onItemClick(followedRoom);
      }
    });
  }

  @Override
  public int getItemCount() {
    return rooms.size();
  }

  public void refresh() {
    rooms = getListableRooms();
    // With no user the list becomes null and sorting is skipped; otherwise Collections.sort
    // reorders the returned list itself by ListableRoom's natural order.
    if (rooms != null) {
      Collections.sort(rooms);
    }
    super.notifyDataSetChanged();
  }

  private List<ListableRoom> getListableRooms() {
    return user == null ? null : user.getRoomRoles();
  }

  public interface OnItemClickListener {
    void onItemClick(ListableRoom room);
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {

    @Bind(R.id.room_list__room_name) TextView roomNameView;

    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }
}
