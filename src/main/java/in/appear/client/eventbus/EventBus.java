/*
 * Keeps a single Otto Bus behind a static accessor and adds helpers for posting on the UI thread
 * and for unregistering without failing. get builds the bus on its first call. postOnUiThread
 * hands each post to the UI thread, since a default Otto Bus enforces the main thread. reset drops
 * the instance, so the next get replaces the bus and every registration made on the old one is
 * lost.
 */
package in.appear.client.eventbus;

import android.support.annotation.VisibleForTesting;

import com.squareup.otto.Bus;

import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;

/**
 * Additional convenience methods for {@link com.squareup.otto.Bus}
 */
public final class EventBus {

  private static EventBus instance = null;
  private static Bus bus = null;

  private EventBus() {
    bus = new Bus();
  }

  public static Bus get() {
    if (instance == null) {
      instance = new EventBus();
    }
    // Callers receive the Otto Bus itself, not this wrapper.
    return bus;
  }

  public static void postOnUiThread(final Object event) {
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          get().post(event);
        } catch (RuntimeException ex) {
          LogUtil.error(EventBus.class,
              "Posting EventBus event to a listener that has since died. " + ex);
        }
      }
    });
  }

  public static void safeUnregister(Object registeredObject) {
    try {
      get().unregister(registeredObject);
    } catch (NullPointerException e) {
      LogUtil.error(EventBus.class, "Attempt to unregister null object");
    } catch (IllegalArgumentException e) {
      // Object is not registered, so this can be ignored.
      LogUtil.error(EventBus.class, "Attempt to unregister object that isn't registered");
    }
  }

  @VisibleForTesting public static void reset() {
    instance = null;
  }
}
