/*
 * Stores debug-only flags, currently just low data mode, as booleans in a private
 * SharedPreferences file named after this class. get lazily creates the single instance, and its
 * constructor opens the shared preferences once. If ApplicationContext.get() throws a
 * NullPointerException, the failure is logged and preferences stays null.
 */
package in.appear.client.debug.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.VisibleForTesting;

import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;

/**
 * This class allows the storing of debug-specific preferences.
 */
public final class DebugSettings {

  private static final String LOW_DATA_MODE = "lowDataMode";

  private static DebugSettings instance = null;
  private static SharedPreferences preferences;

  private DebugSettings() {
    initPreferences();
  }

  private static void initPreferences() {
    if (preferences == null) {
      try {
        // The file name is the fully qualified class name, and MODE_PRIVATE limits access to this
        // app.
        preferences = ApplicationContext.get().getSharedPreferences(DebugSettings.class.getName(),
            Context.MODE_PRIVATE);
      } catch (NullPointerException e) {
        LogUtil.print(DebugSettings.class, "ApplicationContext needs to be initialised.");
      }
    }
  }

  public static DebugSettings get() {
    if (instance == null) {
      instance = new DebugSettings();
    }
    return instance;
  }

  public void setLowDataModeEnabled(boolean isEnabled) {
    putValue(LOW_DATA_MODE, isEnabled);
  }

  public boolean isLowDataModeEnabled() {
    // Returns false until a value has been stored.
    return getValue(LOW_DATA_MODE, false);
  }

  private boolean putValue(String key, boolean value) {
    // commit writes synchronously and reports success, but setLowDataModeEnabled discards that
    // result.
    return preferences.edit().putBoolean(key, value).commit();
  }

  private boolean getValue(String key, boolean defaultValue) {
    return preferences.getBoolean(key, defaultValue);
  }

  @VisibleForTesting
  public void dropEverything() {
    // apply clears the values in memory at once and writes the change to disk in the background.
    preferences.edit().clear().apply();
  }
}
