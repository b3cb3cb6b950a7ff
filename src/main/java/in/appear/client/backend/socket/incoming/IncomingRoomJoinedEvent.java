/*
 * Result of a room join. It reports room details, the caller's own id and, through the error
 * field, whether the room was full or locked.
 */
package in.appear.client.backend.socket.incoming;

import in.appear.client.model.Client;
import in.appear.client.model.Room;

import java.util.ArrayList;

import static in.appear.client.backend.socket.SocketIoConstants.ERROR_ROOM_FULL;
import static in.appear.client.backend.socket.SocketIoConstants.ERROR_ROOM_LOCKED;

public class IncomingRoomJoinedEvent {

  private Room room;
  private String selfId;
  private String error;
  private boolean isMigrated;

  public String roomName() {
    // Returns null instead of throwing when the result carries no room, as in error cases.
    return room == null ? null : room.getName();
  }

  public String getSfuServerAddress() {
    return room == null ? null : room.getSfuServerAddress();
  }

  public Room getRoom() {
    return room;
  }

  public boolean isKnockRequired() {
    // Only the exact text room_locked counts. A null error or any other code makes this false.
    return error != null && error.equals(ERROR_ROOM_LOCKED);
  }

  public boolean isFull() {
    return error != null && error.equals(ERROR_ROOM_FULL);
  }

  public ArrayList<Client> getClients() {
    // Gives an empty new list when there is no room. Otherwise it returns the room's own list, not
    // a copy.
    return room == null ? new ArrayList<Client>() : room.getClients();
  }

  public String getSelfId() {
    return selfId;
  }
}
