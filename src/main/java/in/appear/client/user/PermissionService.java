/*
 * Decides kick, block and lock rights from the roles of the clients involved and whether the
 * current room is claimed. It is a lazily created single instance that registers itself with the
 * event bus when built. Each check returns false unless one branch explicitly grants the right.
 */
package in.appear.client.user;

import android.support.annotation.NonNull;

import in.appear.client.eventbus.EventBus;
import in.appear.client.model.Client;
import in.appear.client.model.Role;
import in.appear.client.stores.RoomStore;

public class PermissionService {
  public static PermissionService instance;

  public static PermissionService get() {
    if (instance == null) {
      instance = new PermissionService();
    }
    return instance;
  }

  private PermissionService() {
    EventBus.get().register(this);
  }

  public boolean canKick(@NonNull Client clientThatKicked, @NonNull Client clientToKick) {
    boolean result = false;

    // Null clients are still checked despite the annotations. They, like any client in an
    // unclaimed room, get false.
    if (clientToKick == null || clientThatKicked == null || !RoomStore.get().isClaimed()) {
      result = false;
    } else if (clientThatKicked.getRole() == Role.VISITOR) {
      result = false;
    } else if (clientThatKicked.getRole() == Role.MEMBER
            && (clientToKick.getRole() == Role.VISITOR || clientToKick.getRole() == Role.FOLLOWER)) {
      result = true;
    } else if (clientThatKicked.getRole() == Role.OWNER) {
      result = true;
    }

    return result;
  }

  public boolean canBlock(@NonNull Client currentClient, @NonNull Client actionedClient) {
    boolean result = false;

    if (currentClient == null || actionedClient == null || !RoomStore.get().isClaimed()) {
      result = false;
    } else if (actionedClient.getRole() == Role.OWNER) {
      result = false;
    } else if (currentClient.getRole() == Role.OWNER
            || currentClient.getRole() == Role.MEMBER) {
      result = true;
    }

    return result;
  }

  public boolean canLock(@NonNull Client currentClient) {
    boolean result = false;

    if (currentClient == null) {
      result = false;
    } else if (!RoomStore.get().isClaimed()) {
      result = true;
    } else if (currentClient.getRole() == Role.OWNER
            || currentClient.getRole() == Role.MEMBER) {
      result = true;
    }

    return result;
  }

}
