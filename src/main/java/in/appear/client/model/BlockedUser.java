/*
 * Describes one block entry, which may or may not be tied to a registered user, and orders entries
 * for display. Named users come first, alphabetically by display name, and anonymous entries
 * follow, newest first. The createdAt string is parsed as an ISO date-time on every call. Whether
 * the current user made the block is checked against the logged-in user's id.
 */
package in.appear.client.model;

import android.support.annotation.NonNull;

import in.appear.client.user.LoggedInUser;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class BlockedUser implements Comparable<BlockedUser> {

    private String blockId;
    private String deviceId;
    private String createdAt;
    private User user;
    private String blockedBy;

    /**
     * Client-side flag, set while an unblock is in progress and read back through
     * isBeingUnblocked.
     */
    private boolean isBeingUnblocked = false;


    /**
     * A block with no user object counts as anonymous.
     */
    public boolean isAnonymousUser() {
        return user == null;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    private DateTime getCreatedAt() {
        DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        return parser.parseDateTime(createdAt);
    }

    public String getCreatedAtPretty() {
        DateTime dateTime = getCreatedAt();
        // The pattern gives the abbreviated month, the day, a four-digit year and 24-hour hours
        // and minutes.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("MMM d, yyyy HH:mm");
        return dateTime.toString(dtf);
    }

    public User getUser() {
        return user;
    }

    public boolean wasBlockedByCurrentUser() {
        String currentLoggedInUserId = LoggedInUser.get().getUserData().getUserId();
        return currentLoggedInUserId.equals(blockedBy);
    }

    public boolean isBeingUnblocked() {
        return isBeingUnblocked;
    }

    public void setIsBeingUnblocked(boolean isBeingUnblocked) {
        this.isBeingUnblocked = isBeingUnblocked;
    }

    @Override
    public int compareTo(@NonNull BlockedUser other) {
        // Two anonymous entries compare by creation time in reverse, so the later block sorts
        // first; a named user always sorts before an anonymous one.
        int result = -1;
        if (other != null) {
            if (isAnonymousUser()) {
                if (other.isAnonymousUser()) {
                    result = other.getCreatedAt().compareTo(getCreatedAt());
                } else {
                    result = 1;
                }
            } else {
                if (other.isAnonymousUser()) {
                    result = -1;
                } else {
                    result = user.getDisplayName().compareTo(other.getUser().getDisplayName());
                }
            }
        }
        return result;
    }
}
