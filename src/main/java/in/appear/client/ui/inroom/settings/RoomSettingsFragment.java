/*
 * Runs the room settings screen. When its view is created it reads the room name and owner flag
 * from its arguments, attaches a RoomSettingsAdapter, and asks the backend for members, blocked
 * users and the mute state. The responses fill the adapter and the notifications subtext. Tapping
 * the notifications row opens a mute or unmute dialog, chosen by isMuted, which only a mute-state
 * response can set to true. Muting sends a duration and then reads the state back instead of
 * updating the screen directly. The fragment is on the event bus from onCreateView to
 * onDestroyView, and follower updates reload both lists and the mute state.
 */
package in.appear.client.ui.inroom.settings;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import in.appear.client.R;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.FollowersUpdatedEvent;
import in.appear.client.model.BlockedResponse;
import in.appear.client.model.BlockedUser;
import in.appear.client.model.RoomRolesResponse;
import in.appear.client.model.UserWithRole;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomSettingsFragment extends Fragment {
    /**
     * Durations in milliseconds, sent to muteRoom for the first two dialog choices.
     */
    private static final long ONE_HOUR_IN_MILLISECONDS = DateUtils.HOUR_IN_MILLIS * 1;
    private static final long EIGHT_HOURS_IN_MILLISECONDS = DateUtils.HOUR_IN_MILLIS * 8;
    private static final int STATUS_CODE_NOT_FOUND = 404;
    /**
     * Sent for the indefinite choice; on display, any mutedUntil later than the year cutoff below
     * is shown as muted forever.
     */
    private static final long FOREVER_IN_MILLISECONDS = 99999999999999L;
    private static final int YEAR_CUTOFF_THAT_COUNTS_AS_BASICALLY_FOREVER = 3000;
    /**
     * Key read from the mute-state response; if it is missing, notifications count as enabled.
     */
    private static final String MUTED_UNTIL_KEY = "mutedUntil";
    @Bind(R.id.room_settings__members_list)
    RecyclerView membersList;
    @Bind(R.id.room_settings__notifications_subtext)
    TextView mutedUntilText;
    private boolean isOwner;
    /**
     * Starts false and becomes true only in setMutedUntilTextWithDateTime, for a mutedUntil that
     * is not yet past.
     */
    private boolean isMuted;
    private RoomSettingsAdapter roomSettingsAdapter;
    private RoomName roomName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_inroom_settings, container, false);

        // Binding must come before setupComponents, which uses membersList.
        ButterKnife.bind(this, rootView);
        EventBus.get().register(this);

        // Arguments are read before setupComponents because the adapter is built with roomName and
        // isOwner; the fragment must be created with an arguments bundle.
        setFieldsFromArguments(getArguments());
        setupComponents();
        getRolesForRoom();
        updateRoomMutedState();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView, which a new view makes again.
        EventBus.safeUnregister(this);
        super.onDestroyView();
    }

    @OnClick(R.id.room_settings__notifications_container)
    public void onNotificationsListItemClicked(View v) {
        // The dialogs need the hosting activity, so clicks while detached are ignored.
        if (isAdded()) {
            if (!isMuted) {
                showMuteNotificationsDialog();
            } else {
                showUnmuteNotificationsDialog();
            }
        }
    }

    private void showUnmuteNotificationsDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.room_settings__unmute_notifications_header)
                .setMessage(R.string.room_settings__unmute_notifications_help_text)
                .setPositiveButton(R.string.room_settings__enable_notifications, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unmuteNotifications();
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void unmuteNotifications() {
        long NOW = 0;
        // A duration of zero is what this screen sends to end muting.
        muteNotificationForDuration(NOW);
    }

    private void showMuteNotificationsDialog() {
        CharSequence[] items = {
                getString(R.string.notifications__mute__one_hour),
                getString(R.string.notifications__mute__eight_hours),
                getString(R.string.room_settings__mute_until_i_turn_it_back_on)
        };

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.room_settings__mute_notifications_header)
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index follows the order of the items array above.
                        switch (which) {
                            case 0:
                                muteNotificationForDuration(ONE_HOUR_IN_MILLISECONDS);
                                break;
                            case 1:
                                muteNotificationForDuration(EIGHT_HOURS_IN_MILLISECONDS);
                                break;
                            case 2:
                                muteNotificationForDuration(FOREVER_IN_MILLISECONDS);
                                break;
                        }
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void setFieldsFromArguments(@NonNull Bundle arguments) {
        String roomNameString = arguments.getString("roomName");
        roomName = new RoomName(roomNameString);
        isOwner = arguments.getBoolean("isOwner");
        isMuted = false;
    }

    /**
     * The adapter exists only if the fragment was added when the view was built.
     */
    private void setupComponents() {
        if (isAdded()) {
            RecyclerView.LayoutManager memberListLayoutManager = new LinearLayoutManager(getActivity());
            membersList.setLayoutManager(memberListLayoutManager);
            roomSettingsAdapter = new RoomSettingsAdapter(isOwner, roomName);
            membersList.setAdapter(roomSettingsAdapter);
        }
    }

    /**
     * Members and blocked users are fetched as two separate requests that may return in either
     * order; each response redraws the list on its own.
     */
    private void getRolesForRoom() {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
        AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
        loadMembersFromBackend(apiClient);
        loadBlockedFromBackend(apiClient);
    }

    private void loadMembersFromBackend(AuthenticatedApiClient apiClient) {
        apiClient.getRolesForRoom(roomName, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new Gson();
                // The JSONObject is turned back into text so that Gson can map it onto the
                // response model.
                RoomRolesResponse roomRolesResponse = gson.fromJson(response.toString(), RoomRolesResponse.class);
                ArrayList<UserWithRole> users = roomRolesResponse.getUsers();
                // A response without users becomes an empty list, so the adapter never holds null.
                if (users == null) {
                    roomSettingsAdapter.setMemberList(new ArrayList<UserWithRole>());
                } else {
                    roomSettingsAdapter.setMemberList(users);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.error(getClass(), "loadMembersFromBackend API call returned an error.");
            }
        });
    }

    private void loadBlockedFromBackend(AuthenticatedApiClient apiClient) {
        apiClient.getBlockedForRoom(roomName, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new Gson();
                BlockedResponse blockedResponse = gson.fromJson(response.toString(), BlockedResponse.class);
                ArrayList<BlockedUser> blockedUsers = blockedResponse.getBlockedUsers();
                if (blockedUsers == null) {
                    roomSettingsAdapter.setBlockedUsers(new ArrayList<BlockedUser>());
                } else {
                    roomSettingsAdapter.setBlockedUsers(blockedUsers);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.error(getClass(), "loadBlockedFromBackend API call returned an error.");
            }
        });
    }

    private void muteNotificationForDuration(long duration) {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
        AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
        // On success the state is read back from the server, so isMuted and the subtext follow the
        // server rather than the chosen duration; on error the screen stays as it was.
        apiClient.muteRoom(roomName, duration, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                updateRoomMutedState();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.error(getClass(), "Server returned error on follow room endpoint. Safe to ignore");
                // Lets keep the UI in a consistent state, and not update it since the action did not complete.
            }
        });
    }

    private void updateRoomMutedState() {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
        AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
        apiClient.getMuteStateForRoomName(roomName, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString throws JSONException when the key is absent, which is then shown
                    // as notifications enabled.
                    String mutedUntil = response.getString(MUTED_UNTIL_KEY);
                    setMutedUntilText(mutedUntil);
                } catch (JSONException e) {
                    // User is not following
                    setMutedUntilText(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.error(getClass(), "Malformed request or offline to follow state endpoint");
                setMutedUntilText(null);
            }
        });
    }

    private void setMutedUntilText(String mutedUntil) {
        // Starts from the enabled state, so a null, unparseable or past mutedUntil all end up
        // shown as enabled.
        isMuted = false;
        mutedUntilText.setText(R.string.room_settings__notifications_enabled);
        if (mutedUntil != null) {
            try {
                // Joda-Time parses the ISO-8601 text here and throws IllegalArgumentException for
                // anything else.
                DateTime mutedUntilDateTime = new DateTime(mutedUntil);
                setMutedUntilTextWithDateTime(mutedUntilDateTime);
            } catch (IllegalArgumentException e) {
                LogUtil.error(getClass(), mutedUntil + " is not a valid DateTime.");
            }
        }
    }

    private void setMutedUntilTextWithDateTime(DateTime mutedUntil) {
        // A time already past keeps the enabled text set by the caller.
        if (!mutedUntil.isBeforeNow()) {
            isMuted = true;
            if (mutedUntil.getYear() > YEAR_CUTOFF_THAT_COUNTS_AS_BASICALLY_FOREVER) {
                mutedUntilText.setText((ApplicationContext.get().getResources().getString(R.string.room_settings__notifications_muted_forever)));
            } else {
                Resources res = ApplicationContext.get().getResources();
                // Shows only hours and minutes in the DateTime's zone, with no date, so a mute
                // that ends the next day shows just its clock time.
                String userFriendlyMutedUntil = mutedUntil.toLocalTime().toString("HH:mm");
                String fullMessage = String.format(res.getString(R.string.room_settings__muted_until), userFriendlyMutedUntil);
                mutedUntilText.setText(fullMessage);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onFollowersUpdated(FollowersUpdatedEvent event) {
        // Refetches both members and blocked users; the adapter replaces its lists with the new
        // ones.
        getRolesForRoom();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onMutedSettingUpdated(FollowersUpdatedEvent event) { updateRoomMutedState(); }
}
