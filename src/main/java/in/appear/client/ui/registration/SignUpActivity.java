/*
 * Hosts the sign-up wizard: one fragment container shows one step at a time, and the steps call
 * back into this activity to store what they collect and to move on. finishFragment picks the next
 * step from the type of the fragment that finished. The first step leads to the phone request,
 * either contact-point request leads to code verification, and code verification leads to the
 * congratulations screen. The collected values survive recreation through the saved instance
 * state. goToRoom opens the room activity and closes sign-up.
 */
package in.appear.client.ui.registration;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import in.appear.client.R;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.util.RoomName;

public class SignUpActivity extends AppCompatActivity {
    /**
     * Taken from the launching intent and passed only to the first step, as its "randomRoomName"
     * argument.
     */
    private String randomRoomName;
    private String displayName;
    private String phoneNumber;
    private String email;
    private RoomName roomName;

    /**
     * New instances are made on every onCreate. After recreation these are not the instances the
     * fragment manager restored into the container.
     */
    private SignUpActivityFragment signUpActivityFragment;
    private RequestPhoneVerificationFragment requestPhoneVerificationFragment;
    private RequestEmailVerificationCodeFragment requestEmailVerificationCodeFragment;
    private VerifyContactPointVerificationCodeFragment verifyContactPointVerificationCodeFragment;
    private CongratulationsFragment congratulationsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // Must run before initFragments, which copies randomRoomName into the first step's
        // arguments.
        tryGetRandomRoomName();
        initFragments();

        // The first fragment is only added on a fresh start; on recreation the fragment manager
        // restores the current one, and the values collected so far come back from the state.
        if (savedInstanceState == null) {
            goToFirstFragment();
        } else {
            displayName = savedInstanceState.getString("displayName");
            roomName = savedInstanceState.getParcelable("roomName");
            phoneNumber = savedInstanceState.getString("phoneNumber");
            email = savedInstanceState.getString("email");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("displayName", displayName);
        outState.putParcelable("roomName", roomName);
        outState.putString("phoneNumber", phoneNumber);
        outState.putString("email", email);
    }

    private void initFragments() {
        requestPhoneVerificationFragment = new RequestPhoneVerificationFragment();
        signUpActivityFragment = new SignUpActivityFragment();
        requestEmailVerificationCodeFragment = new RequestEmailVerificationCodeFragment();
        verifyContactPointVerificationCodeFragment = new VerifyContactPointVerificationCodeFragment();
        congratulationsFragment = new CongratulationsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("randomRoomName", randomRoomName);

        signUpActivityFragment.setArguments(bundle);
    }

    private void goToFirstFragment() {
        goToFragment(signUpActivityFragment);
    }

    private void tryGetRandomRoomName() {
        Intent intent = getIntent();

        // With no intent the random room name stays null and is passed on as null.
        if (intent != null) {
            randomRoomName = intent.getStringExtra("randomRoomName");
        }
    }

    /**
     * Package-private accessors and setters through which the step fragments share collected
     * values.
     */
    String getDisplayName() {
        return displayName;
    }

    RoomName getRoomName() {
        return roomName;
    }

    String getPhoneNumber() {
        return phoneNumber;
    }

    String getEmail() {
        return email;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setRoomName(RoomName roomName) {
        this.roomName = roomName;
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    void setEmail(String email) {
        this.email = email;
    }

    /**
     * Fragments of any other type, including the congratulations screen, cause no step change.
     */
    public void finishFragment(Fragment fragment) {
        if (fragment instanceof SignUpActivityFragment) {
            // Default to phone flow
            goToFragment(requestPhoneVerificationFragment);
        } else if (fragment instanceof RequestPhoneVerificationFragment || fragment instanceof RequestEmailVerificationCodeFragment) {
            goToFragment(verifyContactPointVerificationCodeFragment);
        } else if (fragment instanceof VerifyContactPointVerificationCodeFragment) {
            goToFragment(congratulationsFragment);
            // The keyboard left open from code entry is closed once the final screen is shown.
            hideSoftKeyboard();
        }
    }

    private void goToFragment(Fragment fragment) {
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Replace removes the current step, and no back-stack entry is added, so Back leaves
            // the activity rather than returning to an earlier step.
            transaction.replace(R.id.fragment_container, fragment);
            // A reply can arrive after the state is saved, when commit() would throw; the step is
            // still taken, and shows when the user comes back.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // Ignore
        }
    }

    public void goToRoom() {
        Intent joinRoomIntent = new Intent(this, AppearInRoomActivity.class);
        // Uses the slash-prefixed form of the room name, so setRoomName must have been called
        // before this.
        joinRoomIntent.putExtra("roomName", this.roomName.toStringWithSlashPrefix());
        this.startActivity(joinRoomIntent);

        // Must follow startActivity directly to replace the default transition with the slide
        // animation.
        this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        // Finishing sign-up means Back from the room does not return to the wizard.
        this.finish();
    }

    public void switchToEmailFlow() {
        goToFragment(requestEmailVerificationCodeFragment);
    }

    public void switchToPhoneFlow() {
        goToFragment(requestPhoneVerificationFragment);
    }

    private void hideSoftKeyboard() {
        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
