/*
 * Empty marker event; its arrival on the bus alone signals a camera switch.
 */
package in.appear.client.eventbus.events;

public class SwitchCameraEvent {

}
