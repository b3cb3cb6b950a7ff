/*
 * Final step of the membership flow. Once the view exists, it binds views, reads the room name
 * from the arguments and shows a congratulations message that names the room. The close button
 * calls finish, and the parent dialog answers by dismissing itself.
 */
package in.appear.client.ui.inroom.membership;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import in.appear.client.R;
import in.appear.client.ui.util.LifecycleFragment;
import in.appear.client.ui.util.RoomName;

public class MembershipCongratulationsFragment extends LifecycleFragment {
    public static final String ARGUMENT_ROOM_NAME = "roomName";

    @Bind(R.id.membership_congratulations_message) TextView message;

    private RoomName roomName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_membership_congratulations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        setFieldsFromArguments(getArguments());

        updateUi();
    }

    private void setFieldsFromArguments(Bundle arguments) {
        roomName = arguments.getParcelable(ARGUMENT_ROOM_NAME);
    }

    private void updateUi() {
        if (isAdded()) {
            // The room name comes from the parent dialog, which checks it for null when reading
            // its own arguments.
            message.setText(String.format(getString(R.string.membership_congratulations_message), roomName.toStringWithoutSlashPrefix()));
        }
    }

    @OnClick(R.id.membership_congratulations_close_btn)
    public void onCloseButtonClicked(View v) {
        finish();
    }
}
