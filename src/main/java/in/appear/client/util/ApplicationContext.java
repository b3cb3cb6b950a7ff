/*
 * Keeps the application Context in a static field so code without a Context can reach it. init
 * must run before get, getAnalytics or runOnUiThread. reset returns it to the uninitialised state.
 */
package in.appear.client.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import in.appear.client.analytics.AIAnalytics;

public final class ApplicationContext {

  private static Context context;

  private ApplicationContext() {
  }

  public static void init(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Attempt to init ApplicationContext with invalid Context");
    }
    ApplicationContext.context = context;
  }

  public static Context get() {
    if (context == null) {
      throw new IllegalStateException("Attempt to get ApplicationContext without having called init first");
    }
    return context;
  }

  public static AIAnalytics getAnalytics() {
    // The context given to init must also be an AIAnalytics, or this cast throws
    // ClassCastException.
    return (AIAnalytics) get();
  }

  public static void reset() {
    context = null;
  }

  public static void runOnUiThread(Runnable runnable) {
    if (runnable == null) {
      LogUtil.print(ApplicationContext.class, "Attempt to run null runnable on UI thread");
      return;
    }

    // When called off the main thread, the runnable is posted and runs later. On the main thread
    // it runs at once, before this method returns.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      Handler mainHandler = new Handler(get().getMainLooper());
      mainHandler.post(runnable);
    } else {
      runnable.run();
    }
  }
}
