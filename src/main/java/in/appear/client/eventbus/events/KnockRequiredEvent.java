/*
 * Carries no data; posting it alone signals that a knock is required.
 */
package in.appear.client.eventbus.events;

public class KnockRequiredEvent {
}
