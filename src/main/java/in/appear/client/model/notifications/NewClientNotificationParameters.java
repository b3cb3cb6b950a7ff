package in.appear.client.model.notifications;

/**
 * Read-only holder for the room name and display name carried by a new-client notification.
 */
public class NewClientNotificationParameters {
  private String displayName;
  private String roomName;

  public String getRoomName() {
    return roomName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
