/*
 * One entry in a list of rooms, with its name, a role name and a muted-until value. The raw name
 * string is wrapped in a new RoomName on each access. Rooms are ordered by name, ignoring case,
 * with nameless rooms last, while equality compares the names with case.
 */
package in.appear.client.model;

import android.support.annotation.StringDef;

import in.appear.client.ui.util.RoomName;

public class ListableRoom implements Comparable<ListableRoom> {

    private String roomName;
    @RoomRole private String roleName;
    private String mutedUntil;

    public static final String ROOM_ROLE__OWNER = "owner";
    public static final String ROOM_ROLE__MEMBER = "member";

    public RoomName getRoomName() {
        return roomName == null ? null : new RoomName(roomName);
    }

    @RoomRole
    public String getRoleName() {
        return roleName;
    }

    @Override
    public int compareTo(ListableRoom other) {
        int result;
        // A null argument sorts this room first, and a room with no name sorts after any named
        // one.
        if (other == null) {
            result = -1;
        } else if (this.getRoomName() == null) {
            result = other.getRoomName() == null ? 0 : 1;
        } else if (other.getRoomName() == null) {
            result = -1;
        } else {
            // For example, "alpha" sorts before "Beta" because case is ignored.
            result = this.getRoomName().toString().compareToIgnoreCase(other.getRoomName().toString());
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        boolean isEqual;

        if (!(other instanceof ListableRoom)) {
            isEqual = false;
        } else if (other == this) {
            isEqual = true;
        } else {
            ListableRoom otherListableRoom = (ListableRoom) other;
            if (getRoomName() == null) {
                isEqual = otherListableRoom.getRoomName() == null;
            } else {
                // Compares the string forms rather than the RoomName objects, which are new
                // instances on each call.
                isEqual = otherListableRoom.getRoomName() != null
                        && getRoomName().toString().equals(otherListableRoom.getRoomName().toString());
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        return getRoomName() != null ? getRoomName().hashCode() : 0;
    }

    @StringDef({ROOM_ROLE__OWNER, ROOM_ROLE__MEMBER})
    public @interface RoomRole {}
}
