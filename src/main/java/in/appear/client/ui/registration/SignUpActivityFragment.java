/*
 * Collects a display name and a room name for sign-up, asks the server whether the room is already
 * claimed, and hands both values to the hosting SignUpActivity when the room is free. onCreateView
 * wires the inputs and a debounced click handler. The handler validates both fields, stores them
 * in fields, then starts an asynchronous room lookup. The response callbacks read those stored
 * fields later through goToNextStep, so they must be set before the request is sent. A claimed
 * room shows an error on the room input, while an unclaimed room or a 404 moves the flow on.
 */
package in.appear.client.ui.registration;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.appear.client.R;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivityFragment extends Fragment {
    /**
     * A 404 from the room lookup means no such room exists, so onErrorResponse treats it as
     * available and moves on.
     */
    private static final int HTTP_CODE_ROOM_NOT_FOUND = 404;
    /**
     * Key of the boolean in the room lookup body. If the key is missing, getBoolean throws and the
     * check ends in a log entry only.
     */
    private static final String RESPONSE_BODY_IS_CLAIMED = "isClaimed";

    private Button nextButton;
    private EditText roomInput;
    private EditText displayNameInput;

    /**
     * Set in the click handler before the request and read when the response arrives, so the
     * callbacks act on the values from the last accepted click.
     */
    private RoomName roomName;
    private String displayName;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public SignUpActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_sign_up, container, false);
        setupComponents(rootView);

        return rootView;
    }

    /**
     * Setup controls. Will focus on display name input and subscribe to click-events on next-button.
     */
    private void setupComponents(ViewGroup rootView) {
        displayNameInput = (EditText) rootView.findViewById(R.id.signup__display_name_input);
        roomInput = (EditText) rootView.findViewById(R.id.signup__room_input);
        nextButton = (Button) rootView.findViewById(R.id.signup__next_btn);

        displayNameInput.requestFocus();
        // Puts the suggested room name from the arguments in the hint. getRoomName falls back to
        // this hint when nothing is typed.
        setHintToRandomRoomName();

        // The debouncing listener keeps a rapid double tap from running the handler twice and
        // sending two lookups.
        nextButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                displayName = displayNameInput.getText().toString();

                if (TextUtils.isEmpty(displayName)) {
                    displayNameInput.setError(ApplicationContext.get().getResources()
                        .getString(R.string.error__display_name_cannot_be_empty));
                } else {
                    roomName = getRoomName();

                    if (roomName == null) {
                        roomInput.setError(ApplicationContext.get().getResources()
                            .getString(R.string.error__room_name_cannot_be_empty));
                    } else {
                        verifyClaimStatusForRoomName();
                    }
                }
            }
        });
    }

    private RoomName getRoomName() {
        // Typed text wins if it has any non-space character; otherwise the hint is used, and null
        // results when both are empty. The check trims, but the raw typed text is what gets
        // wrapped. Example: input "   " with hint "quiet-fox" gives RoomName("quiet-fox").
        return roomInput.getText().toString().trim().length() > 0
            ? new RoomName(roomInput.getText().toString())
            : roomInput.getHint().toString().length() > 0
                ? new RoomName(roomInput.getHint().toString())
                : null;
    }

    private void setHintToRandomRoomName() {
        Bundle bundle  = getArguments();
        if (bundle != null) {
            // An absent key yields an empty hint, and then getRoomName returns null unless the
            // user types a room.
            roomInput.setHint(bundle.getString("randomRoomName", ""));
        }
    }

    /**
     * Verifies if the chosen room is claimed or not. If the room is claimed, the text-input will
     * be set to error, if the room is not claimed we'll go to the next step.
     */
    private void verifyClaimStatusForRoomName() {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();

        // Without stored device credentials the request cannot be authenticated, so the click ends
        // with no error shown.
        if (deviceCredentials == null) {
            return;
        }

        AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
        apiClient.getRoom(roomName, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A success with no body arrives as null. It is logged and the user stays on
                    // this screen.
                    if (response == null) {
                        LogUtil.error(getClass(), "verifyClaimStatusForRoomName response was null. Possibly a 204.");
                    } else {
                        boolean isClaimed = response.getBoolean(RESPONSE_BODY_IS_CLAIMED);

                        if (isClaimed) {
                            roomInput.setError(ApplicationContext.get().getResources()
                                .getString(R.string.error__room_claimed));
                        } else {
                            goToNextStep();
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.error(getClass(), "JSON Exception while parsing claim response. " + e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no network response the request got no HTTP reply, so it is only logged.
                if (error.networkResponse == null) {
                    LogUtil.error(getClass(), "Unexpected error response in claim status");
                } else {
                    // Any other status code is ignored and leaves the screen unchanged.
                    if (error.networkResponse.statusCode == HTTP_CODE_ROOM_NOT_FOUND) {
                        goToNextStep();
                    }
                }
            }
        });
    }

    private void goToNextStep() {
        SignUpActivity activity = (SignUpActivity) getActivity();
        // getActivity returns null once the fragment is detached, which can happen while the
        // request is in flight; the result is then dropped.
        if (activity != null) {
            activity.setDisplayName(displayName);
            activity.setRoomName(roomName);
            activity.finishFragment(this);
        }
    }
}
