/*
 * Collects an email address and asks the server, with the stored device credentials, to send a
 * verification code to it as an "email" contact point. On success the address is stored on the
 * hosting SignUpActivity, which then moves to the code step. A 400 reply marks the address as in
 * use, and a 406 reply shows the server's message on the input. Other failures, and missing
 * credentials, show nothing and leave the user on this screen. A link switches the activity to the
 * phone flow.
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
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.appear.client.R;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.UserDefaults;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestEmailVerificationCodeFragment extends Fragment {
    /**
     * Status codes read from error replies to choose which message goes on the email field.
     */
    private static final int HTTP_CODE_CONTACT_POINT_ALREADY_USED = 400;
    private static final int HTTP_CODE_VERIFICATION_FAILED = 406;

    private EditText emailInput;
    private Button nextBtn;
    private TextView switchToPhoneFlow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_request_email_verification_code, container, false);
        setupComponents(rootView);
        return rootView;
    }

    private void setupComponents(ViewGroup rootView) {
        emailInput = (EditText) rootView.findViewById(R.id.signup__email_input);
        nextBtn = (Button) rootView.findViewById(R.id.signup__next_btn);
        switchToPhoneFlow = (TextView) rootView.findViewById(R.id.signup_switch_to_phone);

        emailInput.requestFocus();

        nextBtn.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View v) {
                String inputtedEmail = emailInput.getText().toString();

                // Only a zero-length string counts as empty; an address of spaces is still sent.
                if (TextUtils.isEmpty(inputtedEmail)) {
                    emailInput.setError(ApplicationContext.get().getResources().getString(R.string.error__empty_email));
                } else {
                    verifyEmail(inputtedEmail);
                }
            }
        });

        switchToPhoneFlow.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View v) {
                SignUpActivity activity = (SignUpActivity) getActivity();

                if (activity != null) {
                    activity.switchToPhoneFlow();
                }
            }
        });
    }

    private void verifyEmail(final String email) {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();

        // Without credentials no request is made and no error is shown.
        if (deviceCredentials != null) {
            AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
            apiClient.requestVerificationCodeForContactPoint(email, "email", new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    goToNextStep(email);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures with no HTTP reply, and status codes other than these two, leave
                    // the field without an error.
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == HTTP_CODE_CONTACT_POINT_ALREADY_USED) {
                            emailInput.setError(ApplicationContext.get().getResources().getString(R.string.error__email_is_in_use));
                        } else if (error.networkResponse.statusCode == HTTP_CODE_VERIFICATION_FAILED) {
                            try {
                                // A 406 body is expected to be JSON with a "message" key. If the
                                // body does not parse or the key is missing, the JSONException is
                                // swallowed and no error appears.
                                JSONObject responseBody = new JSONObject(new String(error.networkResponse.data));

                                emailInput.setError(responseBody.getString("message"));
                            } catch (JSONException e) {
                                // Do nothing
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The address is stored before finishFragment, so it is already on the activity when the code
     * step is shown.
     */
    private void goToNextStep(String email) {
        SignUpActivity activity = (SignUpActivity) getActivity();

        // A reply that arrives after the fragment is detached is dropped.
        if (activity != null) {
            activity.setEmail(email);
            activity.finishFragment(this);
        }
    }
}
