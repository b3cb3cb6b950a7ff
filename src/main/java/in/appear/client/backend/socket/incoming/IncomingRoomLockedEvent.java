/*
 * Room lock state plus an error text.
 */
package in.appear.client.backend.socket.incoming;

public class IncomingRoomLockedEvent {

  private Boolean isLocked;
  private String error;

  public String getError() {
    return error;
  }

  public boolean isLocked() {
    // Unboxes the Boolean, so it throws NullPointerException if the isLocked field was never set.
    return isLocked;
  }
}
