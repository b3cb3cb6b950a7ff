/*
 * Pairs a user with a role and a flag marking the entry as being deleted, and sorts entries by the
 * user's display name so that unnamed entries come last.
 */
package in.appear.client.model;

import android.support.annotation.NonNull;

public class UserWithRole implements Comparable<UserWithRole> {
  private User user;
  private Role roleName;
  private boolean isBeingDeleted = false;

  public User getUser() {
    return user;
  }

  public Role getRole() {
    return roleName;
  }

  public boolean isBeingDeleted() {
    return isBeingDeleted;
  }

  public void setIsBeingDeleted(boolean isBeingDeleted) {
    this.isBeingDeleted = isBeingDeleted;
  }

  /**
   * Orders entries by display name. Entries that are null or have no user or display name sort
   * last.
   */
  @Override
  public int compareTo(@NonNull UserWithRole other) {
    boolean otherIsNamed = other != null && other.getUser() != null
        && other.getUser().getDisplayName() != null;
    if (user == null || user.getDisplayName() == null) {
      // Two unnamed entries compare equal (0). An unnamed entry against a named one returns 1, so
      // it sorts after it.
      return otherIsNamed ? 1 : 0;
    }
    // Both named compares the strings, e.g. "Anna" against "Bob" is negative; named against
    // unnamed returns -1.
    return otherIsNamed
        ? user.getDisplayName().compareTo(other.getUser().getDisplayName())
        : -1;
  }
}
