package in.appear.client.model.notifications;

/**
 * Read-only holder for the room name and the knocker's name of a knock notification.
 */
public class KnockNotificationParameters {
  private String roomName;
  private String knockerName;

  public String getRoomName() {
    return roomName;
  }

  public String getKnockerName() {
    return knockerName;
  }
}
