/*
 * Shows a room's members and blocked users in one RecyclerView list, with a header row before each
 * section. Each row has a popup menu for removing or blocking a member or unblocking a user.
 * Positions map to sections by arithmetic on the member count n: position 0 is the member header,
 * 1 to n are members, n+1 is the blocked header, and later positions are blocked users. Removing
 * and unblocking happen in two phases. A menu pick flags the model object and rebinds the row,
 * which then shows an undo button and posts a five-second timer. Only if the flag is still set
 * when the timer fires is the item dropped locally and the server called. The user picked from a
 * menu is held in adapter fields from the moment the popup opens until the ViewHolder handles the
 * menu click.
 */
package in.appear.client.ui.inroom.settings;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.internal.DebouncingOnClickListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import in.appear.client.R;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.BlockedUser;
import in.appear.client.model.Role;
import in.appear.client.model.UserWithRole;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.UserDefaults;

import java.util.ArrayList;
import java.util.Collections;

public class RoomSettingsAdapter extends RecyclerView.Adapter<RoomSettingsAdapter.ViewHolder> {
    /**
     * Only getItemType and onBindViewHolder use these; every row inflates the same layout and
     * shows the part that matches its kind.
     */
    private static final int ITEM__MEMBER_HEADER = 0;
    private static final int ITEM__MEMBER = 1;
    private static final int ITEM__BLOCKED_HEADER = 2;
    private static final int ITEM__BLOCKED = 3;

    /**
     * Decides, with each user's role or blocker, whether a row's overflow menu is offered.
     */
    private final boolean isOwner;
    private final RoomName roomName;
    /**
     * Taken from the parent in onCreateViewHolder and used for Picasso, popup menus and toasts, so
     * it is null until the first holder is created.
     */
    private Context context;
    /**
     * Both lists start empty, so getItemCount works before either backend response arrives; the
     * setters replace them with the caller's list objects.
     */
    private ArrayList<BlockedUser> blockedUsers = new ArrayList<>();
    private ArrayList<UserWithRole> memberList = new ArrayList<>();
    /**
     * At most one of these two is non-null at a time, and neither is cleared after the menu action
     * runs.
     */
    private UserWithRole currentlySelectedMember;
    private BlockedUser currentlySelectedBlockedUser;

    public RoomSettingsAdapter(boolean isOwner, RoomName roomName) {
        this.isOwner = isOwner;
        this.roomName = roomName;
    }

    /**
     * Sorts the caller's list in place by UserWithRole's natural order, so the caller sees the new
     * order too, then redraws every row.
     */
    public void setMemberList(ArrayList<UserWithRole> memberList) {
        this.memberList = memberList;
        Collections.sort(this.memberList);
        notifyDataSetChanged();
    }

    /**
     * Same as setMemberList: the given list is kept, sorted in place and fully redrawn.
     */
    public void setBlockedUsers(ArrayList<BlockedUser> blockedUsers) {
        this.blockedUsers = blockedUsers;
        Collections.sort(this.blockedUsers);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.room_settings__user_list_view_holder, parent, false);
        // Updated on every holder creation; all holders come from the same parent, so the value
        // stays the same.
        context = parent.getContext();
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are reused across all four row kinds, so every part is hidden first; otherwise a
        // header row could keep showing a previous user's layout or undo button.
        resetViewHolder(holder);

        final int itemType = getItemType(position);
        switch (itemType) {
            case ITEM__MEMBER_HEADER:
                holder.memberHeader.setVisibility(View.VISIBLE);
                break;
            case ITEM__MEMBER:
                bindViewHolderForMemberItem(holder, position);
                break;
            case ITEM__BLOCKED_HEADER:
                holder.blockedHeader.setVisibility(View.VISIBLE);
                break;
            case ITEM__BLOCKED:
                bindViewHolderForBlockedItem(holder, position);
                break;
        }
    }

    private void resetViewHolder(ViewHolder holder) {
        // Headers and the user layout use INVISIBLE, which keeps their space in the row, while the
        // undo button and blur use GONE and take no space.
        holder.userLayout.setVisibility(View.INVISIBLE);
        holder.memberHeader.setVisibility(View.INVISIBLE);
        holder.blockedHeader.setVisibility(View.INVISIBLE);
        holder.undoButton.setVisibility(View.GONE);
        holder.deletingBlur.setVisibility(View.GONE);
    }

    @ItemType
    private int getItemType(int position) {
        if (position == 0) {
            return ITEM__MEMBER_HEADER;
        } else if (position == memberList.size() + 1) {
            return ITEM__BLOCKED_HEADER;
        } else {
            boolean viewTypeIsMember = position <= this.memberList.size();
            return viewTypeIsMember ? ITEM__MEMBER : ITEM__BLOCKED;
        }
    }

    private void bindViewHolderForMemberItem(final ViewHolder holder, final int position) {
        holder.userLayout.setVisibility(View.VISIBLE);

        // Subtracts one for the member header row.
        final UserWithRole user = memberList.get(position - 1);

        Picasso.with(context)
                .load(user.getUser().getAvatarUrl())
                .placeholder(R.drawable.ic_gender_neutral_user_24dp)
                .into(holder.avatarView);

        holder.displayNameView.setText(user.getUser().getDisplayName());

        // Offer undo while the member is pending removal
        if (user.isBeingDeleted()) {
            holder.overflowMenuButton.setVisibility(View.GONE);

            holder.undoButton.setVisibility(View.VISIBLE);
            holder.deletingBlur.setVisibility(View.VISIBLE);

            // Clearing the flag both restores the normal row on rebind and makes any pending timer
            // below do nothing.
            holder.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    user.setIsBeingDeleted(false);
                    notifyItemChanged(position);
                }
            });

            // View.postDelayed runs the timer on the main thread, the same thread as the click
            // handlers, so the flag checks and list changes do not race.
            holder.undoButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When 5-second undo timeout has ended -> Delete the user from the list and from the server
                    if (user.isBeingDeleted()) {
                        // Each rebind of the row posts another timer; clearing the flag lets only the
                        // first one act. The row may have moved since it was bound, and a list
                        // reloaded meanwhile no longer holds it.
                        user.setIsBeingDeleted(false);
                        // The index is read before removal to find the adapter position (index
                        // plus one for the header); if the user is gone, remove returns false and
                        // no notify is sent, but the server call below still runs.
                        int index = memberList.indexOf(user);
                        if (memberList.remove(user)) {
                            notifyItemRemoved(index + 1);
                        }
                        removeMember(user);
                    }
                }
            }, 5000);

        } else {
            // Only an owner gets the menu, and never on another owner's row.
            boolean shouldShowOverflowButton = isOwner && user.getRole() != Role.OWNER;
            holder.overflowMenuButton.setVisibility(shouldShowOverflowButton ? View.VISIBLE : View.GONE);

            // A debounced listener, so a fast double tap does not open two popups.
            holder.overflowMenuButton.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    PopupMenu popup = new PopupMenu(context, v);
                    popup.setGravity(Gravity.END);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.room_settings__member_section, popup.getMenu());
                    popup.setOnMenuItemClickListener(holder);
                    popup.show();
                    // The selection is recorded when the popup opens; onMenuItemClick reads it
                    // later through the adapter, not through this row.
                    setCurrentlySelectedMember(user);
                }
            });
        }
    }

    private void bindViewHolderForBlockedItem(final ViewHolder holder, final int position) {
        holder.userLayout.setVisibility(View.VISIBLE);

        // Subtracts the members and both headers. Example: with 3 members, position 5 gives 5 - 3
        // - 2 = 0, the first blocked user.
        final BlockedUser blockedUser = blockedUsers.get(position - memberList.size() - 2);

        // Anonymous blocked users are never asked for a user object, and the null URL leaves
        // Picasso showing the placeholder.
        String avatarUrl = null;
        if (!blockedUser.isAnonymousUser()) {
            avatarUrl = blockedUser.getUser().getAvatarUrl();
        }

        Picasso.with(context)
                .load(avatarUrl)
                .placeholder(R.drawable.ic_gender_neutral_user_24dp)
                .into(holder.avatarView);

        String name = "";
        if (blockedUser.isAnonymousUser()) {
            // Anonymous entries have no display name, so the row is labelled with when the block
            // was created.
            name = blockedUser.getCreatedAtPretty();
        } else {
            name = blockedUser.getUser().getDisplayName();
        }

        holder.displayNameView.setText(name);

        if (blockedUser.isBeingUnblocked()) {
            holder.overflowMenuButton.setVisibility(View.GONE);

            holder.undoButton.setVisibility(View.VISIBLE);
            holder.deletingBlur.setVisibility(View.VISIBLE);

            // Clearing the flag cancels the pending unblock the same way member undo does.
            holder.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    blockedUser.setIsBeingUnblocked(false);
                    notifyItemChanged(position);
                }
            });

            holder.undoButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (blockedUser.isBeingUnblocked()) {
                        // Each rebind of the row posts another timer; clearing the flag lets only
                        // the first one act.
                        blockedUser.setIsBeingUnblocked(false);
                        // The blocked header goes too when this was the last blocked user.
                        blockedUsers.remove(blockedUser);
                        notifyDataSetChanged();
                        // The row is already gone before the server answers; on failure only a
                        // toast appears and the user is not put back in the list.
                        unblockUser(blockedUser);
                    }
                }
            }, 5000);
        } else {
            // The owner, or whoever made the block, may unblock.
            boolean shouldShowOverflowButton = (isOwner || blockedUser.wasBlockedByCurrentUser());
            holder.overflowMenuButton.setVisibility(shouldShowOverflowButton ? View.VISIBLE : View.GONE);
            holder.overflowMenuButton.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    PopupMenu popup = new PopupMenu(context, v);
                    popup.setGravity(Gravity.END);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.room_settings__blocked_section, popup.getMenu());
                    popup.setOnMenuItemClickListener(holder);
                    popup.show();
                    setCurrentlySelectedBlockedUser(blockedUser);
                }
            });
        }
    }

    /**
     * Clearing the other selection keeps a stale blocked user from being acted on after a member
     * menu, and the reverse.
     */
    private void setCurrentlySelectedMember(UserWithRole member) {
        currentlySelectedMember = member;
        currentlySelectedBlockedUser = null;
    }

    private void setCurrentlySelectedBlockedUser(BlockedUser blockedUser) {
        currentlySelectedMember = null;
        currentlySelectedBlockedUser = blockedUser;
    }

    /**
     * Redraws every row so that this user's row binds into its undo state and starts the removal
     * timer.
     */
    private void removeMemberWithUndo(UserWithRole user) {
        user.setIsBeingDeleted(true);
        notifyDataSetChanged();
    }

    /**
     * Called only when the undo window ends with the flag still set; there is no success listener
     * because the list is already updated, and failure only shows a toast.
     */
    private void removeMember(UserWithRole user) {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
        AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
        apiClient.removeMembershipFromRoomForUser(roomName, user.getUser().getUserId(),
                null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, R.string.room_settings__error_could_not_remove_member, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
        );
    }

    /**
     * Acts at once, with no undo; every callback is null, so the lists are not refreshed here and
     * failures are not reported.
     */
    private void blockUser(UserWithRole user) {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
        AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
        apiClient.blockUserInRoom(roomName, user.getUser().getUserId(), null, null, null);
    }

    /**
     * Same undo flow as removeMemberWithUndo, but through the blocked user's flag.
     */
    private void unblockUserWithUndo(BlockedUser blockedUser) {
        blockedUser.setIsBeingUnblocked(true);
        notifyDataSetChanged();
    }

    /**
     * The server call is keyed by the block id, not by the blocked user's id.
     */
    private void unblockUser(BlockedUser blockedUser) {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
        AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
        apiClient.unblockUserForRoom(roomName, blockedUser.getBlockId(), null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.room_settings__error_could_not_unblock_user, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The blocked header appears only when at least one user is blocked, but the member header
        // is always there. Example: 3 members and 2 blocked give 1 + 3 + (1 + 2) = 7; with none
        // blocked, 4.
        int blockedItems = 0;
        if (blockedUsers.size() != 0) {
            blockedItems = 1 + blockedUsers.size();
        }
        return 1 + memberList.size() + blockedItems;
    }


    /**
     * An inner class, so it can reach the adapter's selection fields and actions; every holder is
     * passed as its popup's menu listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {
        private final LinearLayout userLayout;
        private final TextView memberHeader;
        private final TextView blockedHeader;

        private final ImageView avatarView;
        private final TextView displayNameView;
        private final ImageButton overflowMenuButton;
        private final Button undoButton;
        private final View deletingBlur;

        private ViewHolder(View itemView) {
            super(itemView);
            userLayout = (LinearLayout) itemView.findViewById(R.id.room_settings__user_list__user_layout);
            memberHeader = (TextView) itemView.findViewById(R.id.room_settings__user_list__member_header);
            blockedHeader = (TextView) itemView.findViewById(R.id.room_settings__user_list__blocked_header);

            avatarView = (ImageView) itemView.findViewById(R.id.room_settings__user_list__user_layout__avatar);
            displayNameView = (TextView) itemView.findViewById(R.id.room_settings__user_list__user_layout__display_name);
            overflowMenuButton = (ImageButton) itemView.findViewById(R.id.room_settings__user_list__user_layout__menu_btn);
            undoButton = (Button) itemView.findViewById(R.id.room_settings__user_list__user_layout__undo_btn);
            deletingBlur = itemView.findViewById(R.id.room_settings__deleting_blur);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns false for menu ids it does not know, so the popup can pass them on.
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.room_settings_menu__blocked__unblock:
                    // Uses the adapter-wide selection set when the popup opened, not this holder's
                    // bound item.
                    unblockUserWithUndo(currentlySelectedBlockedUser);
                    break;

                case R.id.room_settings_menu__member__remove_membership:
                    removeMemberWithUndo(currentlySelectedMember);
                    break;

                case R.id.room_settings_menu__member__block:
                    blockUser(currentlySelectedMember);
                    break;

                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }

    /**
     * Limits what getItemType may return to the four row-kind constants, so lint can check it.
     */
    @IntDef(value = {
            ITEM__MEMBER_HEADER,
            ITEM__MEMBER,
            ITEM__BLOCKED_HEADER,
            ITEM__BLOCKED})

    private @interface ItemType {}
}
