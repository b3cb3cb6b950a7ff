/*
 * Sends the membership acceptance to the backend as soon as its view exists, then ends itself with
 * finish on success or cancel on any error. The parent dialog supplies its arguments: a parcelable
 * room name, a user id and the key as JSON text. They are read in onCreateView before the layout
 * is inflated, so they are set by the time onViewCreated starts the request. The fragment shows no
 * result of its own; the parent decides what comes next.
 */
package in.appear.client.ui.inroom.membership;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.appear.client.R;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.LifecycleFragment;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptMembershipFragment extends LifecycleFragment {
    public static final String ARGUMENT_USER_ID = "userId";
    public static final String ARGUMENT_ROOM_NAME = "roomName";
    public static final String ARGUMENT_KEY = "key";

    private String userId;
    private RoomName roomName;
    private JSONObject key;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setFieldsFromArguments(getArguments());

        return inflater.inflate(R.layout.fragment_accept_membership, container, false);
    }

    private void setFieldsFromArguments(Bundle arguments) {
        userId = arguments.getString(ARGUMENT_USER_ID);
        roomName = arguments.getParcelable(ARGUMENT_ROOM_NAME);
        // On a parse failure only a log line is written, and key keeps its previous value, which
        // is null on a fresh instance.
        String keyAsJson = arguments.getString(ARGUMENT_KEY);
        try {
            key = new JSONObject(keyAsJson);
        } catch (JSONException e) {
            LogUtil.error(this.getClass(), "Could not parse ARGUMENT_KEY from bundle: " + keyAsJson);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The request is tied to view creation, so each time the view is created the acceptance is
        // sent again.
        acceptMembership();
    }

    private void acceptMembership() {
        // The id sent is the one stored in UserDefaults, read at call time. The device credentials
        // that authenticate the request are read at the same time.
        String userId = UserDefaults.getUserId();
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
        AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
        apiClient.acceptMembership(roomName, userId, key, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any error cancels, which makes the parent restart at the offer step. Only an
                // error with no network response, such as an unreachable server, shows a toast.
                if (error.networkResponse == null) {
                    showErrorText(R.string.error__could_not_reach_appearin);
                }
                cancel();
            }
        });
    }

    private void showErrorText(@StringRes int stringId) {
        // The toast uses the application context rather than the fragment's, so it can still be
        // shown if the callback runs after the fragment has gone.
        Toast.makeText(ApplicationContext.get(), stringId, Toast.LENGTH_SHORT).show();
    }
}
