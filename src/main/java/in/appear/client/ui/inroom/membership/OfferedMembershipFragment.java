/*
 * First step of the membership flow. It shows a header naming the person who offered membership
 * and, only for a logged-in user, an accept button. Clicking that button finishes the step with a
 * bundle whose MEMBERSHIP_FLOW entry is FLOW_LOGGED_IN; the parent dialog reads it to start the
 * accept step.
 */
package in.appear.client.ui.inroom.membership;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import in.appear.client.R;
import in.appear.client.ui.util.LifecycleFragment;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.ApplicationContext;

public class OfferedMembershipFragment extends LifecycleFragment {
    public static final String ARGUMENT_DISPLAY_NAME = "displayName";

    @Bind(R.id.offered_membership_accept_button) Button acceptButton;
    @Bind(R.id.offered_membership_header) TextView headerText;

    private String displayName;
    private boolean isLoggedIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_offered_membership, container, false);

        // Views are bound here rather than in onViewCreated because updateUi needs them before the
        // view is returned.
        ButterKnife.bind(this, rootView);

        setFieldsFromArguments(getArguments());

        // Login state is read once per view creation, so logging in afterwards does not reveal the
        // button until the view is created again.
        isLoggedIn = LoggedInUser.get().getUserData() != null;

        updateUi();

        return rootView;
    }

    private void setFieldsFromArguments(Bundle arguments) {
        displayName = arguments.getString(ARGUMENT_DISPLAY_NAME);
    }

    private void updateUi() {
        acceptButton.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        // The parent dialog falls back to a generic name when none was given, so from that path
        // the placeholder is never filled with null.
        headerText.setText(
                String.format(
                        ApplicationContext.get().getResources().getString(R.string.membership_offered_header),
                        displayName
                )
        );
    }

    @OnClick(R.id.offered_membership_accept_button)
    public void onAcceptButtonClicked(View v) {
        Bundle bundle = new Bundle();
        bundle.putString(GrantedMembershipLifecycleDialogFragment.MEMBERSHIP_FLOW, GrantedMembershipLifecycleDialogFragment.FLOW_LOGGED_IN);

        finish(bundle);
    }
}
