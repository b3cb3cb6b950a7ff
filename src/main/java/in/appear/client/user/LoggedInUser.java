/*
 * Holds the signed-in user's profile and room roles in one lazily created instance. login reads
 * stored device credentials, fetches the user data and parses it with Gson. It then saves the user
 * id to UserDefaults and Crashlytics and reports the app version before running onSuccess. logout
 * clears cached roles, deletes the GCM token and resets the sent flag, then asks the server to log
 * out. Once the server confirms, it drops the stored user id and profile. Roles are keyed by
 * RoomName, so each role check looks up one room.
 */
package in.appear.client.user;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import in.appear.client.R;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.ListableRoom;
import in.appear.client.model.UserData;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class LoggedInUser {

  private static LoggedInUser instance = null;
  private UserData userData;
  private final HashMap<RoomName, ListableRoom> roomRoles = new HashMap<RoomName, ListableRoom>();

  private LoggedInUser() {
  }

  public static LoggedInUser get() {
    if (instance == null) {
      instance = new LoggedInUser();
    }

    return instance;
  }

  public void logout(final Runnable onSuccess, final Runnable onError) {
    DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
    final AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
    final Context context = ApplicationContext.get();
    // The local state is cleared before the server call, so the roles and GCM token are gone even
    // if the server request later fails.
    try {
      clearRoomRoles();
      deleteGcmToken(context);
      UserDefaults.setGcmTokenSentToServerState(false);
    } catch (IOException e) {
      LogUtil.error(getClass(), "GCM instance failed: " + e.getMessage());
      onError.run();
    }

    apiClient.logOutUser(new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        // Only a successful server response clears the user id, the cached profile and the
        // Crashlytics identifier.
        UserDefaults.dropUserId();
        userData = null;
        setUserIdInCrashlytics(null);
        onSuccess.run();
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        onError.run();
      }
    });
  }

  private void deleteGcmToken(Context context) throws IOException {
    InstanceID.getInstance(ApplicationContext.get()).deleteToken(context.getString(R.string.gcm_sender_id), "GCM");
  }

  public final void login(final Runnable onSuccess, final Runnable onError) {
    DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();

    // When no valid credentials are stored, nothing is requested and neither callback runs.
    if (deviceCredentials != null) {
      final AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);

      apiClient.getUserData(new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          Gson gson = new Gson();
          try {
            // If parsing throws, userData keeps whatever value it had before, and onError runs
            // instead of onSuccess.
            userData = gson.fromJson(response, UserData.class);
          } catch (JsonSyntaxException ex) {
            LogUtil.error(getClass(), "Can't parse userData response. " + ex);
            onError.run();
            return;
          }

          UserDefaults.setUserId(userData.getUserId());
          setUserIdInCrashlytics(userData.getUserId());

          // No listeners are passed, so the outcome of the version report has no effect on login.
          apiClient.sendAppVersion(null, null);
          onSuccess.run();
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          onError.run();
        }
      });
    }
  }

  private void clearRoomRoles() {
    roomRoles.clear();
  }

  /**
   * Any previous entries are dropped first. If two rooms share a RoomName, the later one in the
   * list replaces the earlier.
   */
  public void setRoomRoles(List<ListableRoom> roomRoles) {
    clearRoomRoles();
    for (ListableRoom room : roomRoles) {
      this.roomRoles.put(room.getRoomName(), room);
    }
  }

  public List<ListableRoom> getRoomRoles() {
    // Returns a fresh copy, so callers can't change the map through it. The order follows HashMap
    // iteration, not the order given to setRoomRoles.
    return new ArrayList<ListableRoom>(roomRoles.values());
  }

  public final UserData getUserData() {
    return userData;
  }

  public boolean userIsOwnerOf(RoomName roomName) {
    return checkHasRoomRole("owner", roomName);
  }

  public boolean userIsMemberOf(RoomName roomName) {
    return checkHasRoomRole("member", roomName);
  }

  /**
   * Returns false for a null room name or a room with no entry. Otherwise the role name must match
   * exactly, so "owner" does not count as "member".
   */
  private boolean checkHasRoomRole(@ListableRoom.RoomRole String roomRole, RoomName roomName) {
    boolean hasRole = false;
    if (roomName != null) {
      ListableRoom room = roomRoles.get(roomName);
      hasRole = room != null && room.getRoleName().equals(roomRole);
    }
    return hasRole;
  }

  private void setUserIdInCrashlytics(String userId) {
    try {
      Crashlytics.setUserIdentifier(userId);
    } catch (IllegalStateException e) {
      // Crashlytics not initialised - no-op
    }
  }
}
