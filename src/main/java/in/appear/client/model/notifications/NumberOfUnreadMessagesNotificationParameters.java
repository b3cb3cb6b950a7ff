package in.appear.client.model.notifications;

/**
 * Read-only holder for a room name and its unread-message count. The count is 0 when it is never
 * set.
 */
public class NumberOfUnreadMessagesNotificationParameters {
  private String roomName;
  private int numberOfUnreadMessages;

  public String getRoomName() {
    return roomName;
  }

  public int getNumberOfUnreadMessages() {
    return numberOfUnreadMessages;
  }
}
