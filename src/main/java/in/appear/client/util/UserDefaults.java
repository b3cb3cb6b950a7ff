/*
 * Stores the app's small persistent settings (device credentials, ids, last room, typed room
 * names, tutorial version and camera and microphone flags) in one private SharedPreferences file
 * named after this class. Every accessor first calls initIfNecessary, which opens the file on
 * first use through ApplicationContext. Typed put and get overloads handle strings, ints and
 * booleans. Lists are stored as one JSON array string. Writes through putValue commit
 * synchronously and return success, while the drop methods apply asynchronously.
 */
package in.appear.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.RoomName;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public final class UserDefaults {

  private static final String LAST_ROOM = "lastRoom";
  private static final String SELF_ID = "selfId";
  private static final String USER_ID = "userId";
  private static final String USER_INPUTTED_ROOMS = "userInputtedRooms";
  private static final String DEVICE_CREDENTIAL = "deviceCredential";
  private static final String AVATAR_URL = "avatarUrl";
  private static final String DISPLAY_NAME = "displayName";
  private static final String SEEN_TUTORIAL = "seenTutorial";
  private static final String GCM_TOKEN_SENT_TO_SERVER_STATE = "gcmTokenSentToServer";
  private static final String USER_HAS_SWITCHED_OFF_CAMERA = "camera_off";
  private static final String USER_HAS_SWITCHED_OFF_MICROPHONE = "microphone_off";

  private static SharedPreferences preferences;

  private UserDefaults() {
  }

  public static void setDeviceCredentials(DeviceCredentials deviceCredentials) {
    if (deviceCredentials != null) {
      // A null argument is ignored, so it never clears stored credentials.
      putValue(DEVICE_CREDENTIAL, deviceCredentials.toJsonString());
    }
  }

  public static DeviceCredentials getDeviceCredentials() {
    Gson gson = new Gson();
    DeviceCredentials credentials = null;

    try {
      // A missing key gives a null string, which Gson turns into null credentials. Credentials
      // that fail isValid are removed and null is returned, so callers never get invalid ones.
      credentials = gson.fromJson(getValue(DEVICE_CREDENTIAL, null), DeviceCredentials.class);

      if (credentials != null && !credentials.isValid()) {
        dropDeviceCredentials();
        credentials = null;
      }
    } catch (JsonSyntaxException e) {
      LogUtil.error(UserDefaults.class, e.toString());
      // Unparsable JSON is also removed, so the next read starts clean; credentials stays null
      // here.
      dropDeviceCredentials();
    }

    return credentials;
  }

  public static void setGcmTokenSentToServerState(boolean isGcmTokenSentToServer) {
    putValue(GCM_TOKEN_SENT_TO_SERVER_STATE, isGcmTokenSentToServer);
  }

  public static boolean isGcmTokenSentToServer() {
    return getValue(GCM_TOKEN_SENT_TO_SERVER_STATE, false);
  }

  public static void setLastRoom(RoomName lastRoom) {
    if (lastRoom != null) {
      putValue(LAST_ROOM, lastRoom.toStringWithoutSlashPrefix());
    }
  }

  public static RoomName getLastRoom() {
    String lastRoomName = getValue(LAST_ROOM, null);
    return lastRoomName != null ? new RoomName(lastRoomName) : null;
  }

  public static void setSelfId(String selfId) {
    // Null or empty ids are ignored, so a stored id can only be replaced, never blanked. The
    // getters return an empty string when no id is stored.
    if (!TextUtils.isEmpty(selfId)) {
      putValue(SELF_ID, selfId);
    }
  }

  public static String getSelfId() {
    return getValue(SELF_ID, "");
  }

  public static void setUserId(String userId) {
    if (!TextUtils.isEmpty(userId)) {
      putValue(USER_ID, userId);
    }
  }

  public static String getUserId() {
    return getValue(USER_ID, "");
  }

  public static void setUserInputtedRooms(ArrayList<String> rooms) {
    putArrayValue(USER_INPUTTED_ROOMS, rooms);
  }

  public static ArrayList<String> getUserInputtedRooms() {
    return getArrayValue(USER_INPUTTED_ROOMS);
  }

  public static void setHasSeenTutorial(int versionOfTutorialSeen) {
    putValue(SEEN_TUTORIAL, versionOfTutorialSeen);
  }

  public static int getVersionOfTutorialSeen() {
    // 0 is returned when no tutorial version has been recorded.
    return getValue(SEEN_TUTORIAL, 0);
  }

  public static void setUserHasSwitchedOffCamera(boolean cameraIsSwitchedOff) {
    putValue(USER_HAS_SWITCHED_OFF_CAMERA, cameraIsSwitchedOff);
  }

  public static boolean hasUserSwitchedOffCamera() {
    return getValue(USER_HAS_SWITCHED_OFF_CAMERA, false);
  }

  public static void setUserHasSwitchedOffMicrophone(boolean microphoneIsSwitchedOff) {
    putValue(USER_HAS_SWITCHED_OFF_MICROPHONE, microphoneIsSwitchedOff);
  }

  public static boolean hasUserSwitchedOffMicrophone() {
    return getValue(USER_HAS_SWITCHED_OFF_MICROPHONE, false);
  }

  private static boolean putValue(String key, String value) {
    initIfNecessary();
    return preferences.edit().putString(key, value).commit();
  }

  private static boolean putValue(String key, int value) {
    initIfNecessary();
    return preferences.edit().putInt(key, value).commit();
  }

  private static boolean putValue(String key, boolean value) {
    initIfNecessary();
    return preferences.edit().putBoolean(key, value).commit();
  }

  private static boolean putArrayValue(String key, ArrayList<String> values) {
    // A null list writes nothing and returns false. A non-null list always overwrites the stored
    // value.
    if (values == null) return false;

    initIfNecessary();
    HashSet<String> duplicateRemover = new HashSet<String>();
    JSONArray jsonArray = new JSONArray();
    for (String value : values) {
      // Duplicates are dropped and first occurrences kept in order, so the list a, b, a is stored
      // as ["a","b"].
      if (duplicateRemover.add(value)) jsonArray.put(value);
    }

    // An empty list stores null, which SharedPreferences treats as removing the key, so a later
    // read returns an empty list.
    String valuesJson = values.isEmpty() ? null : jsonArray.toString();
    return preferences.edit().putString(key, valuesJson).commit();
  }

  private static String getValue(String key, String defaultValue) {
    initIfNecessary();
    return preferences.getString(key, defaultValue);
  }

  private static int getValue(String key, int defaultValue) {
    initIfNecessary();
    return preferences.getInt(key, defaultValue);
  }

  private static boolean getValue(String key, boolean defaultValue) {
    initIfNecessary();
    return preferences.getBoolean(key, defaultValue);
  }

  private static ArrayList<String> getArrayValue(String key) {
    initIfNecessary();
    // A missing key gives an empty list. Malformed JSON is logged and also gives an empty list,
    // because the JSONArray constructor throws before any value is added.
    String json = preferences.getString(key, null);
    ArrayList<String> values = new ArrayList<String>();
    if (json != null) {
      try {
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
          String value = jsonArray.optString(i);
          values.add(value);
        }
      } catch (JSONException e) {
        LogUtil.error(UserDefaults.class, "JSONException gettingArrayValue");
      }
    }

    return values;
  }

  public static void dropAllUserDefaults() {
    initIfNecessary();
    // Clears every key in this file, including device credentials and user id.
    preferences.edit().clear().apply();
  }

  private static void dropDeviceCredentials() {
    initIfNecessary();
    preferences.edit().remove(DEVICE_CREDENTIAL).apply();
  }

  public static void dropUserId() {
    initIfNecessary();
    preferences.edit().remove(USER_ID).apply();
  }

  private static void initIfNecessary() {
    if (preferences == null) {
      try {
        // ApplicationContext must be initialised before the first call. The preferences reference
        // is cached, so later calls skip this step.
        preferences = ApplicationContext.get().getSharedPreferences(UserDefaults.class.getName(), Context.MODE_PRIVATE);
      } catch (NullPointerException ex) {
        LogUtil.print(UserDefaults.class, "ApplicationContext needs to be initialised.");
      }
    }
  }
}
