/*
 * Login step that collects a phone number, email or room name and asks the backend for a link
 * token for it. onNextButtonClick picks the first non-empty input and calls the matching request
 * method. A success finishes the fragment with a bundle naming the token type and identifier. A
 * failure puts an error message on the field that was used. Two containers hold the initial and
 * alternative inputs, and onSwitchFlowClicked toggles between them.
 */
package in.appear.client.ui.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.appear.client.R;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.model.LinkTokenType;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.LifecycleFragment;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import org.json.JSONObject;

public class LinkTokenLoginFragment extends LifecycleFragment {

	/**
	 * Package-private so the generated ViewBinder in this package can assign it directly.
	 */
	@Bind(value = R.id.login__next_btn)
	Button nextButton;
	@Bind(value = R.id.login__room_input)
	EditText roomNameInput;
	@Bind(value = R.id.login__phone_country_code_input)
	EditText countryCodeInput;
	@Bind(value = R.id.login__phone_number_input)
	EditText phoneNumberInput;
	@Bind(value = R.id.login__email_input)
	EditText emailInput;
	@Bind(value = R.id.login__initial_link_token_container)
	LinearLayout initialLinkTokenContainer;
	@Bind(value = R.id.login__alternative_link_token_container)
	LinearLayout alternativeLinkTokenContainer;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_link_token_login, container, false);
		ButterKnife.bind(this, rootView);
		return rootView;
	}

	@OnEditorAction({R.id.login__room_input, R.id.login__phone_number_input, R.id.login__email_input})
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		boolean actionHandled = false;
		// Go on any of the three bound inputs acts like pressing next, and the action is consumed.
		// Other actions fall through to default handling.
		if (actionId == EditorInfo.IME_ACTION_GO) {
			nextButton.performClick();
			actionHandled = true;
		}
		return actionHandled;
	}

	@OnClick(value = R.id.login__next_btn)
	public void onNextButtonClick(final View view) {
		// Clears the room-name error before the new attempt.
		resetErrorText();
		String localPhoneNumber = phoneNumberInput.getText().toString();

		// Priority order is phone, then email, then room name; if all three are empty nothing is
		// sent. Example: country code "1" and number "5551234" produce "+15551234".
		if (!TextUtils.isEmpty(localPhoneNumber)) {
			String countryCode = getCountryCode();
			String phoneNumber = countryCode + localPhoneNumber;
			requestLoginCodeForPhoneNumber("+" + phoneNumber);
		} else {
			String email = emailInput.getText().toString();
			if (!TextUtils.isEmpty(email)) {
				requestLoginCodeForEmail(email);
			} else {
				String inputtedRoomName = roomNameInput.getText().toString();
				if (!TextUtils.isEmpty(inputtedRoomName)) {
					RoomName roomName = new RoomName(inputtedRoomName);
					verifyRoomNameEndpoint(roomName);
				}
			}
		}
	}

	private String getCountryCode() {
		String countryCode = countryCodeInput.getText().toString();
		// An empty country code falls back to the field's hint, so the hint acts as the default
		// code.
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = countryCodeInput.getHint().toString();
		}

		return countryCode;
	}

	@OnClick({R.id.login__switch_to_alternative_login_flow, R.id.login__switch_to_initial_login_flow})
	public void onSwitchFlowClicked(final View view) {
		// Clearing every input first keeps a value typed in the now-hidden flow from winning
		// onNextButtonClick's priority order.
		resetForm();
		// Visibility is read once before either change, so the two containers always end in
		// opposite states. Example: initial VISIBLE makes initial GONE and alternative VISIBLE.
		int initialLoginFlowVisibility = initialLinkTokenContainer.getVisibility();
		initialLinkTokenContainer.setVisibility(initialLoginFlowVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);
		alternativeLinkTokenContainer.setVisibility(initialLoginFlowVisibility != View.VISIBLE ? View.GONE : View.VISIBLE);

		// Focus moves to the first field of whichever container is now showing.
		if (initialLinkTokenContainer.getVisibility() == View.VISIBLE) {
			countryCodeInput.requestFocus();
		} else {
			roomNameInput.requestFocus();
		}
	}

	private void resetInputFields() {
		roomNameInput.setText(null);
		phoneNumberInput.setText(null);
		countryCodeInput.setText(null);
		emailInput.setText(null);
	}

	private void resetErrorText() {
		roomNameInput.setError(null);
	}

	private void resetForm() {
		resetInputFields();
		resetErrorText();
	}

	private void setErrorTextForViewById(final EditText editText, @StringRes final int stringResource) {
		editText.setError(ApplicationContext.get().getResources().getString(stringResource));
	}

	/**
	 * Same pattern as the phone and email requests. Missing device credentials only log and send
	 * nothing. A response with no network part means the server was not reached. Status codes 400,
	 * 404 and 429 get specific messages, and any other code is only logged.
	 */
	private void verifyRoomNameEndpoint(final RoomName roomName) {
		DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
		if (deviceCredentials == null) {
			LogUtil.error(LoginActivity.class, "DeviceCredentials is null");
		} else {
			AuthenticatedApiClient apiClient = new AuthenticatedApiClient(UserDefaults.getDeviceCredentials());
			apiClient.requestLinkTokenForRoomName(roomName, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(final JSONObject response) {
					// Room names are reported with a leading slash as the link token identifier.
					finishFragment(LinkTokenType.ROOM_NAME, roomName.toStringWithSlashPrefix());
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(final VolleyError volleyError) {
					if (volleyError.networkResponse == null) {
						setErrorTextForViewById(roomNameInput, R.string.error__could_not_reach_appearin);
					} else {
						switch (volleyError.networkResponse.statusCode) {
							case 400:
								setErrorTextForViewById(roomNameInput, R.string.error__link_token_roomname_invalid_parameters);
								break;
							case 404:
								setErrorTextForViewById(roomNameInput, R.string.error__user_not_found);
								break;
							case 429:
								setErrorTextForViewById(roomNameInput, R.string.error__server_is_throttling);
								break;
							default:

								LogUtil.error(LoginActivity.class, "Unhandled error code: " + volleyError.networkResponse.statusCode);
						}
					}
				}
			});
		}
	}

	/**
	 * Receives the number already prefixed with "+" by onNextButtonClick, and the same string
	 * becomes the identifier on success.
	 */
	private void requestLoginCodeForPhoneNumber(final String phoneNumber) {
		DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
		if (deviceCredentials == null) {
			LogUtil.error(getClass(), "DeviceCredentials is null");
		} else {
			AuthenticatedApiClient apiClient = new AuthenticatedApiClient(UserDefaults.getDeviceCredentials());
			apiClient.requestLinkTokenForPhoneNumber(phoneNumber, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(final JSONObject response) {
					finishFragment(LinkTokenType.PHONE_NUMBER, phoneNumber);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(final VolleyError volleyError) {
					if (volleyError.networkResponse == null) {
						setErrorTextById(R.string.error__could_not_reach_appearin);
					} else {
						switch (volleyError.networkResponse.statusCode) {
							case 400:
								setErrorTextById(R.string.error__link_token_phonenumber_invalid_parameters);
								break;
							case 404:
								setErrorTextById(R.string.error__user_not_found);
								break;
							case 429:
								setErrorTextById(R.string.error__server_is_throttling);
								break;
							default:

								LogUtil.error(LoginActivity.class, "Unhandled error code: " + volleyError.networkResponse.statusCode);
						}
					}
				}

				// Local helper inside the error listener that sends every phone-flow error to the
				// phone input.
				private void setErrorTextById(@StringRes int stringResource) {
					setErrorTextForViewById(phoneNumberInput, stringResource);
				}
			});
		}
	}

	private void requestLoginCodeForEmail(final String email) {
		DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
		if (deviceCredentials == null) {
			LogUtil.error(getClass(), "DeviceCredentials is null");
		} else {
			AuthenticatedApiClient apiClient = new AuthenticatedApiClient(UserDefaults.getDeviceCredentials());
			apiClient.requestLinkTokenForEmail(email, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(final JSONObject response) {
					finishFragment(LinkTokenType.EMAIL, email);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(final VolleyError volleyError) {
					if (volleyError.networkResponse == null) {
						setErrorTextById(R.string.error__could_not_reach_appearin);
					} else {
						switch (volleyError.networkResponse.statusCode) {
							case 400:
								setErrorTextById(R.string.error__link_token_email_invalid_parameters);
								break;
							case 404:
								setErrorTextById(R.string.error__user_not_found);
								break;
							case 429:
								setErrorTextById(R.string.error__server_is_throttling);
								break;
							default:

								LogUtil.error(LoginActivity.class, "Unhandled error code: " + volleyError.networkResponse.statusCode);
						}
					}
				}

				// Sends every email-flow error to the email input.
				private void setErrorTextById(@StringRes int stringResource) {
					setErrorTextForViewById(emailInput, stringResource);
				}
			});
		}
	}

	/**
	 * The type is stored as its enum string under "linkTokenType" and the identifier under
	 * "linkTokenIdentifier". LoginFlowLifecycleManager passes the bundle it receives for this
	 * fragment on as VerifyCodeFragment's arguments.
	 */
	private void finishFragment(@NonNull LinkTokenType linkTokenType, @NonNull String linkToken) {
		Bundle bundle = new Bundle();
		bundle.putString("linkTokenType", linkTokenType.toString());
		bundle.putString("linkTokenIdentifier", linkToken);
		finish(bundle);
	}

}
