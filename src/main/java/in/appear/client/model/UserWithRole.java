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
   * Orders entries by display name. When the other entry or its user is null this entry ranks
   * first, so those entries sort last.
   */
  @Override
  public int compareTo(@NonNull UserWithRole other) {
    return other != null && other.getUser() != null
        ? user.getDisplayName().compareTo(other.getUser().getDisplayName())
        : -1;
  }
}
