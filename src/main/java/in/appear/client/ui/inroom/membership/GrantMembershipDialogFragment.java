/*
 * Lets a participant offer room membership to another client, identified by clientId. Once the
 * view exists, it binds views with Butter Knife, reads the client id from the arguments and fills
 * in the message. The accept button sends an invite for that id over the signalling server
 * connection, shows a toast and closes the dialog.
 */
package in.appear.client.ui.inroom.membership;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import in.appear.client.R;
import in.appear.client.backend.AppearInBackend;
import in.appear.client.ui.util.RoomName;

public class GrantMembershipDialogFragment extends DialogFragment {
    public static final String ARGUMENT_CLIENT_ID = "clientId";

    @Bind(R.id.grant_membership_message) TextView messageText;

    private RoomName roomName;
    private String clientId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grant_membership_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        setFieldsFromArguments(getArguments());

        updateUi();
    }

    private void updateUi() {
        if (isAdded()) {
            // The message names no one in particular: the generic display-name string fills the
            // format's placeholder.
            messageText.setText(String.format(getString(R.string.membership_grant_message), getString(R.string.display_name_this_person)));
        }
    }

    private void setFieldsFromArguments(Bundle arguments) {
        clientId = arguments.getString(ARGUMENT_CLIENT_ID);
    }

    @OnClick(R.id.grant_membership_accept_button)
    public void onGrantMembershipAcceptedButtonClicked(View v) {
        // isAdded guards getActivity, which the toast needs as its context. It also keeps a click
        // that arrives after detaching from sending an invite.
        if (isAdded()) {
            AppearInBackend.getSignallingServerConnection().inviteClientAsMember(clientId);
            Toast.makeText(getActivity(), R.string.membership_offered_to_client, Toast.LENGTH_SHORT).show();

            dismiss();
        }
    }
}
