/*
 * Takes the verification code the user received and creates the account on the server. The account
 * uses the display name, room and contact point gathered earlier in SignUpActivity. The debounced
 * click handler rejects an empty code before verifyContactPoint builds the request. On success,
 * claimRoom and goToNextStep run one after the other, and the claim request is sent without
 * listeners, so moving on does not wait for it. Server errors become messages on the code input
 * through setErrorTextById, and both requests are skipped when no device credentials are stored.
 */
package in.appear.client.ui.registration;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.StringRes;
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

import org.json.JSONObject;

public class VerifyContactPointVerificationCodeFragment extends Fragment {
    private EditText verificationCodeInput;
    private Button verifyBtn;

    /**
     * Public no-argument constructor, needed so Android can recreate the fragment.
     */
    public VerifyContactPointVerificationCodeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_verify_contact_point_verification_code, container, false);
        setupComponents(rootView);

        return rootView;
    }

    /** Calls wiring methods for buttons and input */
    private void setupComponents(ViewGroup rootView) {
        verifyBtn = (Button) rootView.findViewById(R.id.signup__verify_btn);
        verificationCodeInput = (EditText) rootView.findViewById(R.id.signup__verification_code_input);

        verificationCodeInput.requestFocus();

        // Debounced so a rapid double tap does not submit the code twice.
        verifyBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                String verificationCode = verificationCodeInput.getText().toString();
                if (TextUtils.isEmpty(verificationCode)) {
                    verificationCodeInput
                        .setError(ApplicationContext
                            .get().getResources()
                            .getString(R.string.error__verification_code_cannot_be_empty));
                } else {
                    verifyContactPoint(verificationCode);
                }
            }
        });
    }

    /** Attempts to create a user from the given verification code and the information in the activity */
    private void verifyContactPoint(String verificationCode) {
        // All sign-up data lives on the activity. If the fragment is detached, nothing is sent.
        SignUpActivity activity = (SignUpActivity) getActivity();
        if (activity != null) {
            String displayName = activity.getDisplayName();
            // The server expects the room with exactly one leading slash, which RoomName already
            // has.
            String roomName = activity.getRoomName().toStringWithSlashPrefix();
            String phoneNumber = activity.getPhoneNumber();
            String email = activity.getEmail();
            final String contactPointType;
            final String contactPoint;
            // A phone number takes precedence when both are set; e.g. phone "+4712345678" plus any
            // email gives type "phone" with that number.
            if (!TextUtils.isEmpty(phoneNumber) ) {
                contactPointType = "phone";
                contactPoint = phoneNumber;

            } else if(!TextUtils.isEmpty(email)) {
                contactPointType = "email";
                contactPoint = email;

            } else {
                // Neither contact point is known, so no request is sent and the user sees no
                // message on screen.
                LogUtil.error(getClass(), "email or phoneNumber have to be non-empty. Aborting request.");
                return;
            }
            
            AuthenticatedApiClient apiClient = generateAuthenticatedApiClient();

            // A null client means no stored credentials, and the request is skipped without
            // feedback.
            if(apiClient != null) {
                apiClient.createUser(displayName, roomName, contactPointType, contactPoint, verificationCode,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // claimRoom only sends the request, so goToNextStep runs right
                                // away whether or not the claim succeeds.
                                claimRoom();
                                goToNextStep();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // With no network response the request got no HTTP reply at all,
                                // for example on a timeout or without connectivity.
                                if( error.networkResponse == null ){
                                    setErrorTextById(R.string.error__could_not_reach_appearin);
                                }else {

                                    switch (error.networkResponse.statusCode) {

                                        case 400:
                                            setErrorTextById(R.string.error__invalid__verification_code);
                                            // The body bytes are decoded with the platform default
                                            // charset, and only for the log.
                                            String errorMessage = new String(error.networkResponse.data);
                                            LogUtil.error(getClass(), "Error creating user from server: " + errorMessage);
                                            break;
                                        // 429 Too Many Requests: the server is rate limiting this
                                        // client.
                                        case 429:
                                            setErrorTextById(R.string.error__server_is_throttling);
                                            break;
                                        // Other codes are only logged, so the user sees no change
                                        // on screen.
                                        default:
                                            LogUtil.error(getClass(),
                                                    "Unhandled error code: " + error.networkResponse.statusCode);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Every error on this screen is shown on the code input, since it is the only input here.
     */
    private void setErrorTextById(@StringRes int resId){
        verificationCodeInput.setError(ApplicationContext.get().getResources().getString(resId));
    }

    /**
     * Sends claim request for a room. Does not check if the room name is available before claiming
     * it. That is done in {@link SignUpActivityFragment}
     */
    private void claimRoom() {
        SignUpActivity activity = (SignUpActivity) getActivity();
        if (activity != null) {
            RoomName roomName = activity.getRoomName();

            AuthenticatedApiClient apiClient = generateAuthenticatedApiClient();

            if(apiClient != null) {
                // Null listeners make this fire-and-forget, so both success and failure go
                // unnoticed. It passes the RoomName object, whereas createUser gets the
                // slash-prefixed string.
                apiClient.claimRoom(roomName, null, null);
            }
        }
    }

    /**
     * Builds a new client per request from the stored credentials. Returns null when none are
     * stored, so callers can skip the request.
     */
    private AuthenticatedApiClient generateAuthenticatedApiClient(){
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();

        return (deviceCredentials == null)
                ? null
                : new AuthenticatedApiClient(deviceCredentials);
    }

    private void goToNextStep() {
        // Unlike the sign-up step, nothing is handed to the activity here. It only finishes this
        // fragment, and does nothing if the fragment is already detached.
        SignUpActivity activity = (SignUpActivity) getActivity();
        if (activity != null) {
            activity.finishFragment(this);
        }
    }
}
