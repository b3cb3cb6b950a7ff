/*
 * An immutable event holding whether the camera is locked, fixed at construction.
 */
package in.appear.client.eventbus.events;

public class CameraLockedEvent {

  private final boolean isCameraLocked;

  public CameraLockedEvent(boolean isCameraLocked) {
    this.isCameraLocked = isCameraLocked;
  }

  public boolean isCameraLocked() {
    return isCameraLocked;
  }
}
