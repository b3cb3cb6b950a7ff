/*
 * Lets the user enter a verification code and sends it, with the stored device credentials, to
 * verify a link token whose type and identifier come from the fragment's arguments. A tap on the
 * verify button, or the keyboard's send action (which clicks it), checks for an empty code, clears
 * any shown error, hides the keyboard and starts the request. Success, missing credentials, or a
 * 400 reply saying the device is already linked all call finish(). Other failures put an error on
 * the input or are only logged.
 */
package in.appear.client.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.appear.client.R;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.LifecycleFragment;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import org.json.JSONObject;

public class VerifyCodeFragment extends LifecycleFragment {
    /**
     * Compared against the whole body of a 400 reply; any other body is treated as an
     * invalid-parameters error.
     */
    private static final String ERROR_DEVICE_IS_ALREADY_LINKED_TO_A_USER = "device is already linked to a user";

    @Bind(R.id.verify_code_input)
    EditText codeInput;

    @Bind(R.id.verify_code_verify_btn)
    Button verifyCodeBtn;

    private String linkTokenIdentifier;
    private String linkTokenType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_verify_code, container, false);
        // Binding must come first, since codeInput is used right after.
        ButterKnife.bind(this, rootView);
        // A step restored after recreation gets its arguments back without a setArguments call.
        this.linkTokenIdentifier = getArguments().getString("linkTokenIdentifier");
        this.linkTokenType = getArguments().getString("linkTokenType");
        codeInput.requestFocus();
        return rootView;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        this.linkTokenIdentifier = args.getString("linkTokenIdentifier");
        this.linkTokenType = args.getString("linkTokenType");
    }

    @OnClick(R.id.verify_code_verify_btn)
    public void onVerifyButtonClicked(View v) {
        final String code = codeInput.getText().toString();

        // An empty code shows an error on the field and sends nothing.
        if (TextUtils.isEmpty(code)) {
            setErrorTextById(R.string.error__code_field_is_empty);
        } else {
            resetErrorText();
            hideSoftKeyboard();
            verifyCode(code);
        }
    }

    private void hideSoftKeyboard() {
        // When the fragment is detached, getActivity() has no activity to ask, so nothing is done.
        if(isAdded()) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @OnEditorAction(R.id.verify_code_input)
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the send action is consumed; returning false for other actions leaves them to the
        // input's default handling. performClick sends the code through the same empty check as a
        // tap.
        boolean isEventHandled = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            verifyCodeBtn.performClick();
            isEventHandled = true;
        } return isEventHandled;
    }

    private void setErrorTextById(int resId) {
        codeInput.setError(ApplicationContext.get().getString(resId));
    }

    private void resetErrorText() {
        codeInput.setError(null);
    }

    private void verifyCode(final String code) {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();

        // Without credentials no authenticated request can be made, so the step is ended at once.
        if (deviceCredentials == null) {
            finish();
        } else {
            AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
            apiClient.verifyLinkToken(linkTokenType, linkTokenIdentifier, code,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            finish();
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A null networkResponse means no HTTP reply arrived at all, so the
                            // user is told the server could not be reached.
                            if (error.networkResponse == null) {
                                setErrorTextById(R.string.error__could_not_reach_appearin);
                            } else {
                                switch (error.networkResponse.statusCode) {
                                    case 429:
                                        setErrorTextById(R.string.error__server_is_throttling);
                                        break;

                                    case 400:
                                        // The body is decoded with the platform default charset
                                        // and compared as a whole string.
                                        String errorMessage = new String(error.networkResponse.data);

                                        if (ERROR_DEVICE_IS_ALREADY_LINKED_TO_A_USER.equals(errorMessage)) {
                                            finish();
                                        } else {
                                            setErrorTextById(R.string.error__verify_code_invalid_parameters);

                                            LogUtil.error(getClass(), "Unhandled user error from server: " + errorMessage);
                                        }

                                        break;

                                    // Other status codes are only logged, so the input shows no
                                    // error for them.
                                    default:
                                        LogUtil.error(LoginActivity.class, "Unhandled error code: " + error.networkResponse.statusCode);
                                        break;
                                }
                            }
                        }
                    });
        }
    }
}
