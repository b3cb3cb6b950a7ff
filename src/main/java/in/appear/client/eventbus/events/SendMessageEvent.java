package in.appear.client.eventbus.events;

/**
 * Event broadcasted on the event bus when a user enters message to be sent
 */
public class SendMessageEvent {

    final String message;

    /**
     * Whitespace-only text counts as empty and is rejected, but the stored message keeps its
     * original spacing.
     */
    public SendMessageEvent(String message) {
        if (message == null || message.trim().length() == 0) {
            throw new IllegalArgumentException("message can not be null or zero length");
        }
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
