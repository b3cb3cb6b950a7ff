/*
 * Carries no data; ChatLog posts it after emptying its history so subscribers can clear.
 */
package in.appear.client.eventbus.events;

public class ChatClearEvent {
}
