/*
 * Shows the last sign-up screen: a label with the room name and a button that asks the hosting
 * SignUpActivity to open the room. Both the label and the button cast getActivity() to
 * SignUpActivity, so this fragment must be hosted by it.
 */
package in.appear.client.ui.registration;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import in.appear.client.R;

public class CongratulationsFragment extends Fragment {
    private Button goToRoomBtn;
    private TextView roomNameText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_congratulations, container, false);
        setupComponents(rootView);
        return rootView;
    }

    private void setupComponents(ViewGroup rootView) {
        goToRoomBtn = (Button) rootView.findViewById(R.id.signup__go_to_room_btn);
        goToRoomBtn.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View v) {
                goToRoom();
            }
        });

        roomNameText = (TextView) rootView.findViewById(R.id.signup_roomname_text);
        // When the fragment has no activity the label keeps its layout text.
        SignUpActivity activity = (SignUpActivity) getActivity();
        if (activity != null) {
            // The room name is put into the app's formatted string without its leading slash.
            String fullRoomName = String.format(
                    getString(R.string.app_name_with_room_name),
                    activity.getRoomName().toStringWithoutSlashPrefix());

            roomNameText.setText(fullRoomName);
        }
    }

    private void goToRoom() {
        SignUpActivity activity = (SignUpActivity) getActivity();

        // A tap after the fragment is detached does nothing.
        if (activity != null) {
            activity.goToRoom();
        }
    }

}
