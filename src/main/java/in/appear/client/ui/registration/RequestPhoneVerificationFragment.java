/*
 * Builds an international phone number from a country code and a local number and asks the server,
 * with the stored device credentials, to send a verification code to it as a "phone" contact
 * point. On success the full number is stored on the hosting SignUpActivity, which then moves to
 * the code step. A 400 reply marks the number as in use, and a 406 reply shows the server's
 * message on the number field. Other failures, and missing credentials, show nothing. A link
 * switches the activity to the email flow.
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

public class RequestPhoneVerificationFragment extends Fragment {
    /**
     * Status codes read from error replies to choose which message goes on the number field.
     */
    private static final int HTTP_CODE_CONTACT_POINT_ALREADY_USED = 400;
    private static final int HTTP_CODE_VERIFICATION_FAILED = 406;

    private EditText phoneNumberInput;
    private EditText countryCodeInput;
    private Button nextBtn;
    private TextView switchToEmailFlowBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_request_phone_verification, container, false);
        setupComponents(rootView);
        return rootView;
    }

    private void setupComponents(ViewGroup rootView) {
        countryCodeInput = (EditText) rootView.findViewById(R.id.signup__phone_country_code_input);
        phoneNumberInput = (EditText) rootView.findViewById(R.id.signup__phone_number_input);
        nextBtn = (Button) rootView.findViewById(R.id.signup__next_btn);
        switchToEmailFlowBtn = (TextView) rootView.findViewById(R.id.signup_switch_to_email);

        // Focus starts on the country code, the first part of the number.
        countryCodeInput.requestFocus();

        nextBtn.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View v) {
                String countryCode = countryCodeInput.getText().toString();

                // An empty country code falls back to the field's hint, so the code shown as a
                // hint is used when the user leaves it blank.
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = countryCodeInput.getHint().toString();
                }

                final String localPhoneNumber = phoneNumberInput.getText().toString();

                // Only an empty local number is rejected; the country code never blocks the
                // request.
                if (TextUtils.isEmpty(localPhoneNumber)) {
                    phoneNumberInput.setError(ApplicationContext.get().getResources().getString(R.string.error__empty_phone_number));
                } else {
                    // For example, with country code 47 and local number 12345678 this sends
                    // "+4712345678". Both parts are joined as typed, with nothing removed.
                    final String phoneNumber = "+" + countryCode + localPhoneNumber;
                    verifyPhoneNumber(phoneNumber);
                }
            }
        });

        switchToEmailFlowBtn.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View v) {
                SignUpActivity activity = (SignUpActivity) getActivity();

                if (activity != null) {
                    activity.switchToEmailFlow();
                }
            }
        });
    }

    private void verifyPhoneNumber(final String phoneNumber) {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();

        // Without credentials no request is made and no error is shown.
        if (deviceCredentials != null) {
            AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
            apiClient.requestVerificationCodeForContactPoint(phoneNumber, "phone", new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    goToNextStep(phoneNumber);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures with no HTTP reply, and status codes other than these two, leave
                    // the field without an error.
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == HTTP_CODE_CONTACT_POINT_ALREADY_USED) {
                            phoneNumberInput.setError(ApplicationContext.get().getResources().getString(R.string.error__phone_number_is_in_use));
                        } else if (error.networkResponse.statusCode == HTTP_CODE_VERIFICATION_FAILED) {
                            try {
                                // A 406 body is expected to be JSON with a "message" key. A parse
                                // failure or missing key is swallowed, leaving no error shown.
                                JSONObject responseBody = new JSONObject(new String(error.networkResponse.data));

                                phoneNumberInput.setError(responseBody.getString("message"));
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
     * The full number, including the plus sign and country code, is stored before finishFragment
     * moves on to the code step.
     */
    private void goToNextStep(String phoneNumber) {
        SignUpActivity activity = (SignUpActivity) getActivity();

        if (activity != null) {
            activity.setPhoneNumber(phoneNumber);
            activity.finishFragment(this);
        }
    }

}
