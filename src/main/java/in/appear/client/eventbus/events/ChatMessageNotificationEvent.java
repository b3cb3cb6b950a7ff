package in.appear.client.eventbus.events;

/**
 * Used to toggle the chat message notification marker in the chat toggle button
 */
public class ChatMessageNotificationEvent {
}
