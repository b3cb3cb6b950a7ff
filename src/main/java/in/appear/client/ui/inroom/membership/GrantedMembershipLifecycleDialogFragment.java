/*
 * Runs the steps a user goes through after being granted room membership, showing one child
 * fragment at a time in a container inside the dialog. The order is offer, then accept, then
 * congratulations. Each child reports back through onChildFragmentFinished or
 * onChildFragmentCancelled, and the dialog chooses the next child by the reporting child's class
 * and swaps it in with goToFragment. The key, the inviter's display name and the room name come
 * from the arguments and are passed down to the children that need them. A backdrop click asks for
 * confirmation before ending the whole flow.
 */
package in.appear.client.ui.inroom.membership;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import in.appear.client.R;
import in.appear.client.ui.util.FragmentLifecycleManager;
import in.appear.client.ui.util.LifecycleFragment;
import in.appear.client.ui.util.RoomName;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GrantedMembershipLifecycleDialogFragment extends DialogFragment implements FragmentLifecycleManager {
    public static final String ARGUMENT_KEY = "key";
    public static final String ARGUMENT_DISPLAY_NAME = "displayName";
    public static final String ARGUMENT_ROOM_NAME = "roomName";

    /**
     * Bundle key under which a finished OfferedMembershipFragment reports the chosen flow; the
     * FLOW_ constants are its values.
     */
    static final String MEMBERSHIP_FLOW = "membershipFlow";
    static final String FLOW_LOGIN = "loginFlow";
    static final String FLOW_SIGNUP = "signupFlow";
    /**
     * The user was already logged in. In that case, the user must have clicked the accept button in OfferedMembershipFragment
     */
    static final String FLOW_LOGGED_IN = "loggedInFlow";

    /**
     * Each tag names both the child fragment and its back-stack entry in goToFragment.
     */
    private static final String TAG_OFFERED_MEMBERSHIP_FRAGMENT = "offeredMembershipFragment";
    private static final String TAG_ACCEPT_MEMBERSHIP_FRAGMENT = "acceptMembershipFragment";
    private static final String TAG_CONGRATULATIONS_FRAGMENT = "congratulationsFragment";

    private RoomName roomName;
    private String inviterDisplayName;
    private JSONObject key;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_grant_membership_lifecycle_dialog, container, false);

        // The arguments must be read before startLifecycle, because the first child is built with
        // inviterDisplayName.
        setFieldsFromArguments(getArguments());

        startLifecycle();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);
    }

    @OnClick(R.id.grant_membership_backdrop)
    public void onBackdropClicked(View v) {
        if (isAdded()) {
            // The positive button dismisses this whole dialog and ends the flow; the negative
            // button closes only the confirmation.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.membership_reject_membership_title)
                    .setMessage(R.string.membership_reject_membership_message)
                    .setPositiveButton(R.string.membership_reject_positive_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.membership_reject_negative_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * This always begins at the offer step. restartLifecycle uses it too, so a restart pushes a
     * fresh OfferedMembershipFragment rather than popping back to the old one.
     */
    private void startLifecycle() {
        OfferedMembershipFragment fragment = new OfferedMembershipFragment();

        Bundle args = new Bundle();
        args.putString(OfferedMembershipFragment.ARGUMENT_DISPLAY_NAME, inviterDisplayName);
        fragment.setArguments(args);

        goToFragment(fragment, TAG_OFFERED_MEMBERSHIP_FRAGMENT);
    }

    private void goToFragment(Fragment fragment, String tag) {
        // If the fragment is not attached, the call is dropped without effect. Each step goes onto
        // the back stack under its own tag, so the stack grows with every step and every restart.
        if (isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.grant_membership_fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    /**
     * An empty or missing display name falls back to the generic someone string, so the offer
     * header always gets a name. The key arrives as JSON text and is parsed here. A parse failure
     * leaves key null, which, like a missing room name, makes the dialog dismiss itself.
     */
    public void setFieldsFromArguments(Bundle args) {
        String keyAsJson = args.getString(ARGUMENT_KEY);
        try {
            key = new JSONObject(keyAsJson);
        } catch (JSONException e) {
            LogUtil.error(this.getClass(), "Could not parse ARGUMENT_KEY from bundle: " + keyAsJson);
        }
        inviterDisplayName = args.getString(ARGUMENT_DISPLAY_NAME);
        if (TextUtils.isEmpty(inviterDisplayName)) {
            inviterDisplayName = ApplicationContext.get().getString(R.string.display_name_someone);
        }
        roomName = args.getParcelable(ARGUMENT_ROOM_NAME);

        if (shouldAbortLifecycleDueToInvalidArguments()) {
            dismiss();
        }
    }

    /**
     * Returns true when either value is missing. For example, a null key with a room name set
     * gives !(false && true) = true, so the flow is aborted.
     */
    private boolean shouldAbortLifecycleDueToInvalidArguments() {
        boolean isKeyValid = (key != null);
        boolean isRoomNameValid = (roomName != null);

        return !(isKeyValid && isRoomNameValid);
    }

    /**
     * Offer leads to accept, accept leads to congratulations, and congratulations closes the
     * dialog. Any other child class is only logged.
     */
    @Override
    public void onChildFragmentFinished(@NonNull LifecycleFragment fragment, @Nullable Bundle bundle) {
        if (fragment instanceof OfferedMembershipFragment) {
            onOfferedMembershipFragmentCompleted(bundle);
        } else if (fragment instanceof AcceptMembershipFragment) {
            onAcceptMembershipFragmentCompleted();
        } else if (fragment instanceof MembershipCongratulationsFragment) {
            dismiss();
        } else {
            LogUtil.error(this.getClass(), "Unhandled child fragment finished: " + fragment.getClass().getName());
        }
    }

    /**
     * Only a cancelled accept step goes back to the offer; cancellations from other children are
     * ignored.
     */
    @Override
    public void onChildFragmentCancelled(@NonNull LifecycleFragment fragment) {
        if (fragment instanceof AcceptMembershipFragment) {
            restartLifecycle();
        }
    }

    private void onAcceptMembershipFragmentCompleted() {
        MembershipCongratulationsFragment nextFragment = new MembershipCongratulationsFragment();

        Bundle args = new Bundle();
        args.putParcelable(MembershipCongratulationsFragment.ARGUMENT_ROOM_NAME, roomName);
        nextFragment.setArguments(args);

        goToFragment(nextFragment, TAG_CONGRATULATIONS_FRAGMENT);
    }

    private void onOfferedMembershipFragmentCompleted(Bundle bundle) {
        // Only FLOW_LOGGED_IN has a branch; any other flow value falls through the switch and
        // leaves the current child in place.
        String selectedMembershipFlow = bundle.getString(MEMBERSHIP_FLOW);
        switch (selectedMembershipFlow) {
            case FLOW_LOGGED_IN:
                onLoggedInAndAcceptedMembership();
                break;
        }
    }

    private void onLoggedInAndAcceptedMembership() {
        LoggedInUser loggedInUser = LoggedInUser.get();
        // Missing user data means no one is logged in, so the flow returns to the offer step.
        // There the accept button is hidden for logged-out users.
        if (loggedInUser.getUserData() == null) {
            LogUtil.error(this.getClass(), "Could not find UserData for logged in user. Have you made sure you're actually logged in?");
            restartLifecycle();
            return;
        }

        AcceptMembershipFragment fragment = new AcceptMembershipFragment();

        String userId = loggedInUser.getUserData().getUserId();

        Bundle args = new Bundle();
        args.putParcelable(AcceptMembershipFragment.ARGUMENT_ROOM_NAME, roomName);
        args.putString(AcceptMembershipFragment.ARGUMENT_USER_ID, userId);
        // The key is put in the bundle as JSON text, and AcceptMembershipFragment parses it back
        // into a JSONObject.
        args.putString(AcceptMembershipFragment.ARGUMENT_KEY, key.toString());
        fragment.setArguments(args);

        goToFragment(fragment, TAG_ACCEPT_MEMBERSHIP_FRAGMENT);
    }

    private void restartLifecycle() {
        startLifecycle();
    }
}
