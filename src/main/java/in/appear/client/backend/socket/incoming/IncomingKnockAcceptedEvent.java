/*
 * Room name and key from an accepted knock. Both are given in a validated or non-null form.
 */
package in.appear.client.backend.socket.incoming;

import in.appear.client.ui.util.RoomName;

public class IncomingKnockAcceptedEvent {
  private String roomName;
  private String roomKey;

  public RoomName getRoomName() {
    RoomName roomName = null;
    try {
      // A new RoomName is built on each call. If the text fails validation, the
      // IllegalArgumentException is swallowed and null is returned.
      roomName = new RoomName(this.roomName);
    } catch (IllegalArgumentException e) {
      // room name is invalid
    }
    return roomName;
  }

  public String getRoomKey() {
    return roomKey == null ? "" : roomKey;
  }
}
