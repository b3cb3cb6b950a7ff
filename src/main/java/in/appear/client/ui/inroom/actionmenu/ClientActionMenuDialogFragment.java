/*
 * Shows a title-less dialog with moderation actions for one remote client. On view creation it
 * registers with the EventBus, binds the rows with ButterKnife, reads its arguments, and then sets
 * up the rows. Kick and block are shown when PermissionService allows them for the local and
 * actioned clients taken from ClientStore. Grant membership is shown when the local client is an
 * owner. Every click sends its request, either to the signalling server or as an EventBus event,
 * and then dismisses the dialog. The arguments bundle must be set before the dialog is shown,
 * because setFieldsFromArguments reads it without a null check.
 */
package in.appear.client.ui.inroom.actionmenu;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import in.appear.client.R;
import in.appear.client.backend.AppearInBackend;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.OpenGrantMembershipFlowEvent;
import in.appear.client.eventbus.events.RemoteAudioTrackEnabledEvent;
import in.appear.client.model.Client;
import in.appear.client.model.Role;
import in.appear.client.stores.ClientStore;
import in.appear.client.user.PermissionService;

/**
 * Action menu for one remote client, named by ARGUMENT_ACTIONED_CLIENT_ID.
 * ARGUMENT_IS_LOCAL_AUDIO_ENABLED picks the mute label and the state requested on click.
 */
public class ClientActionMenuDialogFragment extends DialogFragment {

    public static final String ARGUMENT_ACTIONED_CLIENT_ID = "actionedClientId";

    private String actionedClientId;

    @Bind(R.id.client_action_menu__kick_action)
    TextView kickContainer;

    @Bind(R.id.client_action_menu__block_action)
    TextView blockContainer;

    @Bind(R.id.client_action_menu__mute_audio_action)
    TextView muteAudioContainer;

    @Bind(R.id.client_action_menu__grant_membership_action)
    TextView grantMembershipContainer;

    private boolean isLocalAudioEnabled;

    public final static String ARGUMENT_IS_LOCAL_AUDIO_ENABLED = "isLocalAudioEnabled";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature is requested before the dialog gets any content, as Window.requestFeature
        // requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here, because the DialogFragment places it in the dialog
        // itself.
        return inflater.inflate(R.layout.fragment_client_action_menu_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.get().register(this);
        // Binding must come before updateUi, which writes to the bound TextViews, and the
        // arguments must be read before it too, since every row depends on actionedClientId or the
        // audio flag.
        ButterKnife.bind(this, view);
        setFieldsFromArguments(getArguments());
        updateUi();
    }

    @OnClick(R.id.client_action_menu__kick_action)
    public void onKickActionClicked(View view) {
        // The kick row is only visible when canKick held at creation time, so the click itself
        // does no further check.
        AppearInBackend.getSignallingServerConnection().kickClient(actionedClientId);
        dismiss();
    }

    @OnClick(R.id.client_action_menu__block_action)
    public void onBlockActionClicked(View view) {
        AppearInBackend.getSignallingServerConnection().blockClient(actionedClientId);
        dismiss();
    }

    @OnClick(R.id.client_action_menu__mute_audio_action)
    public void onMuteAudioActionClicked(View view) {
        // The event carries the negated flag: an enabled track is requested disabled, and a
        // disabled one enabled.
        RemoteAudioTrackEnabledEvent remoteAudioTrackEnabledEvent = new RemoteAudioTrackEnabledEvent(actionedClientId, !isLocalAudioEnabled);
        EventBus.postOnUiThread(remoteAudioTrackEnabledEvent);
        dismiss();
    }

    @OnClick(R.id.client_action_menu__grant_membership_action)
    public void onGrantMembershipActionClicked(View view) {
        OpenGrantMembershipFlowEvent openGrantMembershipFlowEvent = new OpenGrantMembershipFlowEvent(actionedClientId);
        EventBus.postOnUiThread(openGrantMembershipFlowEvent);
        dismiss();
    }

    private void updateUi(){
        updateKickActionVisibility();
        updateBlockActionVisibility();
        updateGrantMembershipVisibility();
        updateMuteAudioText();
    }

    private void updateMuteAudioText() {
        // Example: a true flag shows the mute label and a click requests the track disabled; a
        // false flag shows the unmute label.
        muteAudioContainer.setText(isLocalAudioEnabled? R.string.client_action_menu__mute_audio_action : R.string.client_action_menu__unmute_audio_action);
    }

    private void updateBlockActionVisibility() {
        blockContainer.setVisibility(canBlock() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when either client is missing from the store, so the row stays hidden for a
     * client that has already left.
     */
    private boolean canBlock() {
        Client localClient = ClientStore.get().getLocalClient();
        Client actionedClient = ClientStore.get().getClient(actionedClientId);
        return localClient != null && actionedClient != null && PermissionService.get().canBlock(localClient, actionedClient);
    }

    private void updateKickActionVisibility() {
        kickContainer.setVisibility(canKick() ? View.VISIBLE : View.GONE);
    }

    private boolean canKick() {
        Client localClient = ClientStore.get().getLocalClient();
        Client actionedClient = ClientStore.get().getClient(actionedClientId);
        return localClient != null && actionedClient != null && PermissionService.get().canKick(localClient, actionedClient);
    }

    private void updateGrantMembershipVisibility() {
        // Visibility depends only on the local client's role; the actioned client's role is not
        // checked here.
        grantMembershipContainer.setVisibility(isOwner() ? View.VISIBLE : View.GONE);
    }

    private boolean isActionedClientOwner() {
        Client actionedClient = ClientStore.get().getClient(actionedClientId);
        return actionedClient != null && Role.OWNER == actionedClient.getRole();
    }

    private boolean isOwner() {
        Client localClient = ClientStore.get().getLocalClient();
        return localClient != null && Role.OWNER == localClient.getRole();
    }

    /**
     * Missing keys yield a null client id and a false audio flag. That shows the unmute label, and
     * a click then requests the track enabled.
     */
    private void setFieldsFromArguments(Bundle bundle) {
        actionedClientId = bundle.getString(ARGUMENT_ACTIONED_CLIENT_ID);
        isLocalAudioEnabled = bundle.getBoolean(ARGUMENT_IS_LOCAL_AUDIO_ENABLED);
    }
}
