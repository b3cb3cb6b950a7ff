/*
 * Carries an int connection state limited to three constants. The IntDef with SOURCE retention is
 * checked only by tooling and is absent at runtime. toString gives the localized disconnected
 * toast text for TYPE__DISCONNECTED and null for the reconnected and unset types.
 */
package in.appear.client.eventbus.events;

import android.support.annotation.IntDef;

import in.appear.client.R;
import in.appear.client.util.ApplicationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This event notifies the ui that the connection state changed.
 */
public class ConnectionStateChangeEvent {

  @Retention(RetentionPolicy.SOURCE) @IntDef({
      TYPE__DISCONNECTED,
      TYPE__RECONNECTED,
      TYPE__UNSET
  })
  public @interface Type {
  }

  public static final int TYPE__DISCONNECTED = 1;
  public static final int TYPE__RECONNECTED = 2;
  public static final int TYPE__UNSET = 0;

  @Type
  private final int type;

  public ConnectionStateChangeEvent(@Type int type) {
    this.type = type;
  }

  @Type
  public int getType() {
    return type;
  }

  @Override
  public String toString() {
    // Stays null unless the type is TYPE__DISCONNECTED, because the other cases set nothing.
    String string = null;
    switch (type) {
      case TYPE__DISCONNECTED:
        string = ApplicationContext.get().getResources().getString(R.string.toast__disconnected);
        break;
      case TYPE__RECONNECTED:
        break;
      case TYPE__UNSET:
        break;
    }
    return string;
  }
}
