/*
 * Runs the in-room screen. It first asks for camera and microphone permission, then joins the room
 * named in the launching intent and wires up the room view, the sliding chat panel and the room
 * settings drawer. Most later changes arrive as event-bus events, which update the shared
 * RoomStore, the lock, knock and full screens, and the chat toasts and unread badge. Some fields
 * are built late and may still be null, so their users check for that: the headset receiver after
 * the permission result, and the typing indicator and UI animator on room join. Leaving tears down
 * the signalling connection, and the SFU connection when the room has one, before the activity
 * finishes.
 */
package in.appear.client.ui.inroom;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.greysonparrelli.permiso.Permiso;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import in.appear.client.R;
import in.appear.client.analytics.AIAnalytics;
import in.appear.client.backend.AppearInBackend;
import in.appear.client.backend.socket.outgoing.OutgoingChatStateEvent;
import in.appear.client.backend.socket.incoming.IncomingMemberInviteEvent;
import in.appear.client.chat.TypingIndicator;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.CameraLockedEvent;
import in.appear.client.eventbus.events.ChatClearEvent;
import in.appear.client.eventbus.events.ChatLogEvent;
import in.appear.client.eventbus.events.ClientActionMenuTriggeredEvent;
import in.appear.client.eventbus.events.ConnectionStateChangeEvent;
import in.appear.client.eventbus.events.KickedFromRoomEvent;
import in.appear.client.eventbus.events.KnockRequiredEvent;
import in.appear.client.eventbus.events.OpenGrantMembershipFlowEvent;
import in.appear.client.eventbus.events.RemoteAudioTrackEnabledEvent;
import in.appear.client.eventbus.events.RoomFullEvent;
import in.appear.client.eventbus.events.RoomJoinedEvent;
import in.appear.client.eventbus.events.RoomLockedEvent;
import in.appear.client.model.ChatMessage;
import in.appear.client.model.Client;
import in.appear.client.model.Room;
import in.appear.client.notifications.NotificationsManager;
import in.appear.client.notifications.ShareIntent;
import in.appear.client.stores.ClientStore;
import in.appear.client.stores.RoomStore;
import in.appear.client.ui.BaseActivity;
import in.appear.client.ui.inroom.actionmenu.ClientActionMenuDialogFragment;
import in.appear.client.ui.inroom.chat.ChatToastView;
import in.appear.client.ui.inroom.chat.ChatView;
import in.appear.client.ui.inroom.membership.GrantMembershipDialogFragment;
import in.appear.client.ui.inroom.membership.GrantedMembershipLifecycleDialogFragment;
import in.appear.client.ui.inroom.settings.RoomSettingsFragment;
import in.appear.client.ui.util.HeadsetPlugReceiver;
import in.appear.client.ui.util.PersistentToast;
import in.appear.client.ui.util.RoomName;
import in.appear.client.ui.util.RoomUiAnimator;
import in.appear.client.user.LoggedInUser;
import in.appear.client.user.PermissionService;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import java.util.List;

public final class AppearInRoomActivity extends BaseActivity {

    /**
     * Finding the settings fragment by this tag lets a later join remove the old fragment before
     * adding a new one.
     */
    private static final String ROOM_SETTINGS_DIALOG_TAG = "room_settings_dialog";

    @Bind(R.id.room__containing_layout)
    SlidingUpPanelLayout slideLayout;
    @Bind(R.id.room__room_view)
    AppearInRoomView appearInRoomView;
    @Bind(R.id.room__chat_container)
    LinearLayout chatContainer;
    @Bind(R.id.room__chat_view)
    ChatView chatView;
    @Bind(R.id.in_room__knocker_view)
    KnockerView knockerView;
    @Bind(R.id.room__message_input)
    EditText messageInput;
    @Bind(R.id.room__background_image)
    ImageView roomBackgroundImage;
    @Bind(R.id.in_room__chat_toast_view)
    ChatToastView chatToast;
    @Bind(R.id.room__drawer_layout)
    DrawerLayout drawerLayout;

    /**
     * Screen height minus the room view's height, recorded at the first layout.
     * resetRoomViewHeight subtracts it from the screen height to restore the room view's original
     * height.
     */
    private int roomViewBottomBorder;

    @SuppressWarnings("FieldCanBeLocal")
    private RoomUiAnimator roomUiAnimator;

    private TypingIndicator typingIndicator;
    private PersistentToast disconnectedToast;

    private HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * Set to true only in onRoomJoined. Settings, the client action menu and remote audio updates
     * are ignored until it is true.
     */
    private boolean isRoomJoined;

    /**
     * Stays null until onCreateOptionsMenu runs; updateRoomSettingsEnabledState does nothing while
     * it is null.
     */
    private MenuItem roomSettingsMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        ButterKnife.bind(this);
        // Registration happens before the permission prompt, so bus events can arrive before
        // initEverything has run.
        EventBus.get().register(this);

        // Permiso needs the current activity to show its prompts. onResume sets it again after the
        // activity comes back.
        Permiso.getInstance().setActivity(this);
        requestPermissions();
    }

    private void requestPermissions() {
        // onPermissionResult calls initEverything without checking the result set. The room is
        // joined whether camera and microphone access were granted or denied.
        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
            @Override
            public void onPermissionResult(Permiso.ResultSet resultSet) {
                initEverything();
            }

            @Override
            public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                String title = AppearInRoomActivity.this.getResources().getString(R.string.permission_request__rationale_title);
                String message = AppearInRoomActivity.this.getResources().getString(R.string.permission_request__rationale_message);
                // Passing the callback on lets Permiso continue the request after the user
                // dismisses the rationale dialog.
                Permiso.getInstance().showRationaleInDialog(title, message, null, callback);
            }
        }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * initView must run before joinRoom so the signalling connection already has the room view.
     * The chat panel and bottom border are set up after the join request has been sent.
     */
    private void initEverything() {
        initView();
        initDrawerLayout();
        joinRoom();
        setupButtonHandlers();
        initActionBar();
        initChatModal();
        keepScreenAwake();
        calculateRoomViewBottomBorder();
        attachHeadsetStateChangeListener();
        resizeLocalPreviewBasedOnOrientation();
        sendIntentAnalyticsEvent(getIntent());
    }

    private void initView() {
        // Gives the shared signalling connection the room view before joinRoom asks that view to
        // join.
        AppearInBackend.getSignallingServerConnection().setView(appearInRoomView);
    }

    private void initDrawerLayout() {
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The action bar is hidden while the settings drawer is open. Closing the drawer
                // does not bring it back here.
                getSupportActionBar().hide();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    private void enableRoomSettingsDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void disableRoomSettingsDrawer() {
        // Locks the end drawer closed and closes it if it is open, so a swipe cannot reveal room
        // settings.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.closeDrawer(Gravity.END);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appearin_in_room_activity_options, menu);

        roomSettingsMenuItem = menu.findItem(R.id.room_activity__action_room_settings);

        // The menu may be built before or after the room join. Both this method and onRoomJoined
        // call the update, so whichever happens last sets the final state.
        updateRoomSettingsEnabledState();

        return super.onCreateOptionsMenu(menu);
    }

    private void initRoomSettingsDialog() {
        // The fragment arguments come from the joined room's store and membership, so nothing is
        // built before the join.
        if (!isRoomJoined) {
            return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        final Fragment previousFragment = fragmentManager.findFragmentByTag(ROOM_SETTINGS_DIALOG_TAG);
        // Removing the old fragment in the same transaction as the add keeps exactly one settings
        // fragment in the drawer after a rejoin.
        if (previousFragment != null) {
            transaction.remove(previousFragment);
        }

        final Bundle bundle = new Bundle();
        bundle.putString("roomName", getRoomName().toStringWithoutSlashPrefix());
        bundle.putBoolean("isRoomFollowEnabled", RoomStore.get().isFollowEnabled());
        bundle.putBoolean("isOwner", isCurrentUserOwnerOfRoom());
        RoomSettingsFragment fragment = new RoomSettingsFragment();
        fragment.setArguments(bundle);

        transaction.add(R.id.room_settings_drawer, fragment, ROOM_SETTINGS_DIALOG_TAG).commit();
    }

    private boolean isCurrentUserOwnerOfRoom() {
        return LoggedInUser.get().userIsOwnerOf(RoomStore.get().getRoomName());
    }

    private boolean isCurrentUserMemberOfRoom() {
        return LoggedInUser.get().userIsMemberOf(RoomStore.get().getRoomName());
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only once initEverything has run. The null check skips unregistering
        // a receiver that was never registered, and clearing the field prevents a second
        // unregister.
        if (headsetPlugReceiver != null) {
            unregisterReceiver(headsetPlugReceiver);
            headsetPlugReceiver = null;
        }

        NotificationsManager.getInstance().hideInRoomNotification();
        // leaveRoom also calls safeUnregister, so destroying the activity after leaving
        // unregisters a second time.
        EventBus.safeUnregister(this);
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String passedRoomNameString = intent.getStringExtra("roomName");

        // A missing or empty room name, or a name for a different room, leaves the current room
        // and relaunches with the new intent. For example, "/a" while in "/b" restarts, while "/b"
        // only sends analytics.
        if (TextUtils.isEmpty(passedRoomNameString)) {
            handleAppOpenFromBadIntent(intent);
        } else {
            RoomName passedRoomName = new RoomName(passedRoomNameString);
            // The room names are compared through their toString forms.
            if (!passedRoomName.toString().equals(getRoomName().toString())) {
                handleAppOpenFromBadIntent(intent);
                return;
            }

            sendIntentAnalyticsEvent(intent);
        }
    }

    private void handleAppOpenFromBadIntent(Intent intent) {
        // leaveRoom finishes this activity first, and then the new intent starts a fresh one.
        leaveRoom();
        startActivity(intent);
    }

    private void sendIntentAnalyticsEvent(Intent intent) {
        String analyticsLabel = intent.getStringExtra("analyticsLabel");
        if (!TextUtils.isEmpty(analyticsLabel)) {
            ((AIAnalytics) getApplicationContext()).sendOpenedNotification(analyticsLabel);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation swaps the preview's sides and hides the soft keyboard, which also restores
        // the room view height and marks chat as inactive.
        resizeLocalPreviewBasedOnOrientation();
        hideSoftKeyboard();
    }

    private void resizeLocalPreviewBasedOnOrientation() {
        FrameLayout.LayoutParams localStreamParams =
                (FrameLayout.LayoutParams) appearInRoomView.getLocalStreamView().getLayoutParams();

        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // The longer side becomes the width in landscape and the shorter side in portrait. For a
        // 120×160 preview, landscape gives 160×120 and portrait gives 120×160.
        int newWidth = 0;
        if (isLandscape) {
            newWidth = Math.max(localStreamParams.width, localStreamParams.height);
        } else {
            newWidth = Math.min(localStreamParams.width, localStreamParams.height);
        }

        int otherSide = isLandscape
                ? Math.min(localStreamParams.width, localStreamParams.height)
                : Math.max(localStreamParams.width, localStreamParams.height);

        // Gravity and all four margins are copied from the old parameters, so only the size
        // changes.
        FrameLayout.LayoutParams newStreamParams = new FrameLayout.LayoutParams(newWidth, otherSide, localStreamParams.gravity);
        newStreamParams.setMargins(localStreamParams.leftMargin, localStreamParams.topMargin,
                localStreamParams.rightMargin, localStreamParams.bottomMargin);

        appearInRoomView.getLocalStreamView().setLayoutParams(newStreamParams);
    }

    private void initChatModal() {
        // The panel slides over the room view instead of pushing it aside, and it is clipped to
        // its own bounds.
        slideLayout.setOverlayed(true);
        slideLayout.setClipPanel(true);
        slideLayout.setEnableDragViewTouchEvents(false);
        slideLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Recalculated on each slide step so the room view always ends where the chat
                // panel begins.
                recalculateAppearInRoomViewHeight();
                fadeToastContainer(slideOffset);
                fadeShareContainer(slideOffset);
            }

            private void fadeToastContainer(float slideOffset) {
                // Collapsed gives an offset of 0 and alpha 1, and expanded gives an offset of 1
                // and alpha 0. An offset of 0.25 gives alpha 0.75.
                float alpha = 1.0f - slideOffset;
                chatToast.setAlpha(alpha);
            }

            private void fadeShareContainer(float slideOffset) {
                float alpha = 1.0f - slideOffset;
                appearInRoomView.getShareView().setAlpha(alpha);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // Relayout happens after the panel closes. New messages will queue toasts again
                // from now on, so the badge is refreshed from the chat view's unread count.
                appearInRoomView.requestLayout();
                ApplicationContext.getAnalytics().sendToggledChatWithButton(false);
                chatView.setState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                updateBadgeValue();
                hideSoftKeyboard();
            }

            @Override
            public void onPanelExpanded(View panel) {
                // Opening the chat shows the messages, so they are marked read and the unread badge
                // and the queued toasts are cleared. Dragging the panel open ends here too.
                chatView.setState(SlidingUpPanelLayout.PanelState.EXPANDED);
                recalculateAppearInRoomViewHeight();
                // Focusing the input lets the user type straight away once the panel is fully
                // open.
                messageInput.requestFocus();
                resetChatPreviewUi();
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });
    }

    private void resetChatPreviewUi() {
        // The unread counter may be null, so it is checked before being reset to 0 without
        // animation.
        if (appearInRoomView.getUnreadCounter() != null) {
            appearInRoomView.getUnreadCounter().setValueImmediately(0);
        }
        if (chatToast != null) {
            chatToast.clear();
        }
    }

    private void recalculateAppearInRoomViewHeight() {
        // The chat container's top edge sets the room view's height. For example, a top of 1200 px
        // gives a room view 1200 px tall.
        int roomViewHeight = chatContainer.getTop();
        appearInRoomView.setLayoutParams(new SlidingUpPanelLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, roomViewHeight));
    }

    private void keepScreenAwake() {
        // The screen stays on while this window is shown, even if the user does not touch it
        // during a call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void attachHeadsetStateChangeListener() {
        // Listens for wired headset plugging and for Bluetooth devices connecting and
        // disconnecting.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        headsetPlugReceiver = new HeadsetPlugReceiver();
        registerReceiver(headsetPlugReceiver, intentFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button leaves the room and returns false.
                leaveRoom();
                result = false;
                break;
            case R.id.room_activity__action_room_settings:
                showRoomSettings();
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void showRoomSettings() {
        drawerLayout.openDrawer(Gravity.END);
    }

    public void closeRoomSettings() {
        drawerLayout.closeDrawer(Gravity.END);
    }

    private void joinRoom() {
        RoomName roomName = getRoomName();
        // getRoomName returns null when the "roomName" extra is missing or empty, and in that case
        // the activity leaves at once.
        if (roomName == null) {
            leaveRoom();
        } else {
            setRoomTitle(roomName);
            appearInRoomView.joinRoom(roomName);

            NotificationsManager notificationsManager = NotificationsManager.getInstance();
            notificationsManager.showInRoomNotification(roomName);

            // The joined room is saved as the last room in user defaults.
            UserDefaults.setLastRoom(roomName);
        }
    }

    private RoomName getRoomName() {
        String intentRoomName = getIntent().getStringExtra("roomName");
        return TextUtils.isEmpty(intentRoomName) ? null : new RoomName(intentRoomName);
    }

    private void setRoomTitle(RoomName roomName) {
        // The room name is shown without its leading slash inside the app-name title format.
        String title = String.format(getString(R.string.app_name_with_room_name), roomName.toStringWithoutSlashPrefix());
        setTitle(title);
    }

    private void setupButtonHandlers() {
        appearInRoomView.getInviteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareIntent(getRoomName()).post(AppearInRoomActivity.this);
            }
        });

        appearInRoomView.getToggleMuteButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any control use restarts the animator's fade timer, so the controls stay
                // visible. The animator is null before the join.
                resetFadeTimeout();
                AppearInBackend.getSignallingServerConnection().setLocalAudioEnabled(isChecked);
            }
        });

        appearInRoomView.getToggleCameraButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resetFadeTimeout();
                AppearInBackend.getSignallingServerConnection().setLocalCameraEnabled(isChecked);
            }
        });

        appearInRoomView.getToggleLockButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                resetFadeTimeout();
                // The checked state stands for unlocked, as onRoomLocked sets it. The request is
                // the opposite of the checked state seen here, and the button is later corrected
                // by the RoomLockedEvent.
                boolean shouldLock = !appearInRoomView.getToggleLockButton().isChecked();
                AppearInBackend.getSignallingServerConnection().setLock(shouldLock);
            }
        });

        appearInRoomView.getKnockButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppearInBackend.getSignallingServerConnection().knockButtonClicked();

                // INVISIBLE hides the button but keeps its space in the layout. The instruction
                // text then shows that a knock was sent.
                appearInRoomView.getKnockButton().setVisibility(View.INVISIBLE);
                appearInRoomView.getKnockInstruction().setText(R.string.in_room__tv_room_knocked);
            }
        });

        appearInRoomView.getChatButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                ApplicationContext.getAnalytics().sendToggledChatWithButton(true);
                chatView.setState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        appearInRoomView.getEntertainmentButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entertainment sheet opens only while the chat panel is collapsed.
                if (slideLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    appearInRoomView.getEntertainmentBottomSheet().show();
                }
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change reports typing, and sending or hiding the keyboard reports
                // inactive. Before the join the indicator is null, so nothing is sent.
                setChatStateToTyping();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME send action is consumed; other editor actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendChatMessage();
                    handled = true;
                }
                return handled;
            }
        });

        messageInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // One press sends once, on key down; the key up is consumed as well.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        sendChatMessage();
                    }
                    handled = true;
                }

                return handled;
            }
        });
    }

    private void resetFadeTimeout() {
        if (roomUiAnimator != null) {
            roomUiAnimator.resetFadeTimeout();
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void sendChatMessage() {
        String inputtedMessage = messageInput.getText().toString();
        chatView.sendNewMessage(inputtedMessage);
        // Clearing the field fires onTextChanged, which reports typing. Setting inactive
        // afterwards makes inactive the final state.
        messageInput.setText("");

        setChatStateToInactive();
    }

    private void setChatStateToTyping() {
        if (typingIndicator != null) {
            typingIndicator.setState(OutgoingChatStateEvent.CHAT_STATE__TYPING);
        }
    }

    private void setChatStateToInactive() {
        if (typingIndicator != null) {
            typingIndicator.setState(OutgoingChatStateEvent.CHAT_STATE__INACTIVE);
        }
    }

    private void leaveRoom() {
        AppearInBackend.getSignallingServerConnection().leaveRoom();
        // The SFU flag comes from setRoomStateFromRoom. It is true only when the joined room
        // carried an SFU server address.
        if (RoomStore.get().isSfuEnabled()) {
            AppearInBackend.getSfuConnection().unpublish();
            AppearInBackend.getSfuConnection().leaveRoom();
        }
        // Finishing first means the notification, bus and audio cleanup run while the activity is
        // already finishing.
        finishActivity();
        NotificationsManager.getInstance().hideInRoomNotification();
        EventBus.safeUnregister(this);

        try {
            // The audio mode is returned to normal. A SecurityException is logged and does not
            // stop the leave.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (SecurityException ex) {
            LogUtil.error(getClass(), "Security Exception when setting audio: " + ex);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: an open chat panel, then the entertainment sheet, then
        // the settings drawer. Only when none of these is open does back leave the room.
        if (slideLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (appearInRoomView.getEntertainmentBottomSheet().isShowing()) {
            appearInRoomView.getEntertainmentBottomSheet().dismiss();
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            leaveRoom();
        }
    }

    @Subscribe
    public void onClientActionMenuTriggered(ClientActionMenuTriggeredEvent event) {
        // The action menu is ignored before the join, for the local client, and for an id that is
        // not in ClientStore.
        if (!isRoomJoined) {
            return;
        }

        String actionedClientId = event.getClientId();
        if (isLocalClient(actionedClientId)) {
            return;
        }

        Client actionedClient = ClientStore.get().getClient(actionedClientId);
        if (actionedClient == null) {
            LogUtil.error(getClass(), "Cannot find actioned client in room with id: " + actionedClientId);
            return;
        }

        ClientActionMenuDialogFragment dialog = new ClientActionMenuDialogFragment();
        Bundle args = new Bundle();
        args.putString("actionedClientId", actionedClientId);
        // The dialog gets the actioned client's audio flag so it can show that client's current
        // mute state.
        args.putBoolean("isLocalAudioEnabled", actionedClient.isLocalAudioEnabled());
        dialog.setArguments(args);

        dialog.show(getFragmentManager(), null);
    }

    private boolean isLocalClient(String clientId) {
        Client client = ClientStore.get().getLocalClient();
        return client != null
                ? client.getId().equals(clientId)
                : false;
    }

    @Subscribe
    public void onGrantedMembership(@NonNull IncomingMemberInviteEvent event) {
        // The membership dialog is shown only when the logged-in user has user data.
        if (LoggedInUser.get().getUserData() != null) {
            final GrantedMembershipLifecycleDialogFragment fragment = new GrantedMembershipLifecycleDialogFragment();
            Bundle args = new Bundle();
            args.putString("key", event.getInviteMemberKey().toString());
            args.putParcelable("roomName", getRoomName());
            fragment.setArguments(args);
            // replace swaps out any fragment already in the grant container, so only one
            // membership flow is shown at a time.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.grant_membership_container, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }
    }

    @Subscribe
    public void onOpenGrantMembershipFlow(@NonNull OpenGrantMembershipFlowEvent event) {
        if (event != null) {
            String actionedClientId = event.getClientId();
            final GrantMembershipDialogFragment fragment = new GrantMembershipDialogFragment();
            Bundle args = new Bundle();
            args.putString("clientId", actionedClientId);
            fragment.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.grant_membership_container, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }
    }

    @Subscribe
    public void onKickedFromRoom(KickedFromRoomEvent unused) {
        // Leaving first finishes the activity. The toast still shows because it is a window toast.
        leaveRoom();
        Toast.makeText(this, R.string.error__kicked_from_room, Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void onRoomLocked(RoomLockedEvent event) {
        // The lock button is checked when the room is unlocked, so a locked room unchecks it.
        boolean isChecked = !event.isLocked();
        appearInRoomView.getToggleLockButton().setChecked(isChecked);

        // The toast appears only for lock changes the user started, placed 200 px below the top
        // centre.
        if (event.initiatedByUser()) {
            Toast toast = Toast.makeText(ApplicationContext.get(), event.getMessage(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 200);
            toast.show();
        }
    }

    private void updateRoomSettingsEnabledState() {
        // The method returns until both the menu and the drawer exist. The later of
        // onCreateOptionsMenu and onRoomJoined applies the state.
        if (roomSettingsMenuItem == null || drawerLayout == null) {
            return;
        }

        // Before the join the drawer is locked and the item is left as it is. After the join,
        // owners and members get a visible item and an open drawer, and everyone else gets a
        // hidden item and a locked drawer.
        if (!isRoomJoined) {
            disableRoomSettingsDrawer();
        } else if (isCurrentUserOwnerOfRoom() || isCurrentUserMemberOfRoom()) {
            roomSettingsMenuItem.setVisible(true);
            enableRoomSettingsDrawer();
        } else {
            roomSettingsMenuItem.setVisible(false);
            disableRoomSettingsDrawer();
        }
    }

    @Subscribe
    public void onKnockRequired(KnockRequiredEvent unused) {
        // The knock layout is made invisible and then faded in. The animation listener sets it to
        // VISIBLE when the fade ends.
        appearInRoomView.getKnockLayout().setVisibility(View.INVISIBLE);
        Animation fadeInAnimation = createFadeInAnimation();
        appearInRoomView.getKnockLayout().startAnimation(fadeInAnimation);
        setLockedBackground();
        appearInRoomView.getShareView().hide();
        // The disconnected toast is hidden because a knock or full screen has replaced the room.
        if (disconnectedToast != null) {
            disconnectedToast.hide();
        }
    }

    @Subscribe
    public void onRoomFull(RoomFullEvent unused) {
        setLockedBackground();
        appearInRoomView.getShareView().hide();
        appearInRoomView.getFullView().setVisibility(View.VISIBLE);
        if (disconnectedToast != null) {
            disconnectedToast.hide();
        }
    }

    /**
     * Runs through ApplicationContext.runOnUiThread so the ImageView is touched on the UI thread. A
     * background still loading into it is cancelled, so it cannot cover the black.
     */
    private void setLockedBackground() {
        ApplicationContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Picasso.with(ApplicationContext.get()).cancelRequest(roomBackgroundImage);
                roomBackgroundImage.setImageDrawable(new ColorDrawable(Color.BLACK));
            }
        });
    }

    @Subscribe
    public void handleConnectionStateChangeEvent(ConnectionStateChangeEvent event) {
        // Only disconnect events show the toast; joining, knocking and a full room hide it.
        if (event != null && event.getType() == ConnectionStateChangeEvent.TYPE__DISCONNECTED) {
            if (disconnectedToast == null) {
                // The toast is built once, from the first disconnect event's text. Later
                // disconnects show that same toast again.
                disconnectedToast = new PersistentToast(this, event.toString());
            }
            disconnectedToast.show();
        }
    }

    @Subscribe
    public void onRoomJoined(RoomJoinedEvent roomJoinedEvent) {
        Room room = roomJoinedEvent.getRoom();
        if (room != null) {
            // The store is updated first because the ownership and membership checks below read
            // the room name from it.
            setRoomStateFromRoom(room);

            // The flag must be set before initRoomSettingsDialog and
            // updateRoomSettingsEnabledState, which both return early while it is false.
            isRoomJoined = true;
            appearInRoomView.getKnockLayout().setVisibility(View.GONE);
            // The lock button is shown only when the permission service allows the local client to
            // lock.
            appearInRoomView.getToggleLockButton().setVisibility(canLock() ? View.VISIBLE : View.GONE);

            initRoomControls();
            loadBackgroundImage(room.getBackgroundImageUrl());
            initRoomSettingsDialog();
            updateRoomSettingsEnabledState();

            if (disconnectedToast != null) {
                disconnectedToast.hide();
            }
        }
    }

    private boolean canLock() {
        Client localClient = ClientStore.get().getLocalClient();
        return PermissionService.get().canLock(localClient);
    }

    private void setRoomStateFromRoom(Room room) {
        // The builder starts from the current store and overrides only the room fields, then the
        // result replaces the shared store.
        RoomStore newStore = new RoomStore.Builder(RoomStore.get())
                .setName(new RoomName(room.getName()))
                .setIsClaimed(room.isClaimed())
                .setIsLocked(room.isLocked())
                .setIsFollowEnabled(room.isFollowEnabled())
                .setBackgroundImageUrl(room.getBackgroundImageUrl())
                .setIsSfuEnabled(room.getSfuServerAddress() != null)
                .build();
        RoomStore.setStore(newStore);
    }

    private void loadBackgroundImage(final Uri imageUri) {
        if (imageUri != null) {
            // Picasso is started on the UI thread. A missing URL keeps whatever image is already
            // shown, and a load failure falls back to the same polar drawable used as the
            // placeholder.
            ApplicationContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Picasso.with(ApplicationContext.get())
                            .load(imageUri)
                            .placeholder(R.drawable.background_polar_1)
                            .error(R.drawable.background_polar_1)
                            .fit()
                            .centerCrop()
                            .into(roomBackgroundImage);
                }
            });
        }
    }

    @Subscribe
    public void onReceiveChatMessage(ChatLogEvent event) {
        if (event != null) {
            // Toasts and the badge change only while the panel is collapsed. When the panel is
            // open, the messages are already visible in the chat view.
            if (slideLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                List<ChatMessage> messages = event.getMessages();
                for (ChatMessage message : messages) {
                    // Ignore toasting historic messages
                    if (!message.isHistoricMessage()) {
                        chatToast.queueMessage(message);
                    }
                }
                // The badge takes the chat view's unread count, animated from its current value.
                updateBadgeValue();
            }
        }
    }

    @Subscribe
    public void onReceiveChatClear(ChatClearEvent event) {
        if (event != null) {
            resetChatPreviewUi();
        }
    }

    @Subscribe
    public void onRemoteAudioTrackEnabled(@NonNull RemoteAudioTrackEnabledEvent event) {
        if (isRoomJoined) {
            // The remote audio state is applied only after the join and only for a client
            // ClientStore knows.
            Client client = ClientStore.get().getClient(event.getClientId());
            if (client != null) {
                client.setLocalAudioEnabled(event.isEnabled());
            }
        }
    }

    private void updateBadgeValue() {
        if (appearInRoomView.getUnreadCounter() != null) {
            appearInRoomView.getUnreadCounter().setValueWithAnimation(chatView.getNumberOfUnreadMessages());
        }
    }

    private void initRoomControls() {
        appearInRoomView.getRoomControls().setVisibility(View.VISIBLE);

        // The animator fades the action bar and the room controls. As the touch listener of both
        // the room view and the streams, it responds to taps anywhere in the room.
        roomUiAnimator = new RoomUiAnimator(getSupportActionBar(), appearInRoomView.getRoomControls());

        appearInRoomView.setOnTouchListener(roomUiAnimator);
        appearInRoomView.setStreamOnTouchListener(roomUiAnimator);

        // The typing indicator is created only here, so chat state is not reported before the
        // join.
        typingIndicator = new TypingIndicator();
    }

    private void loadButtonState() {
        boolean cameraShouldBeSwitchedOff = UserDefaults.hasUserSwitchedOffCamera();
        // The camera button is checked when the camera is on, so a stored switch-off leaves it
        // unchecked.
        appearInRoomView.getToggleCameraButton().setChecked(!cameraShouldBeSwitchedOff);

        boolean isMicrophonePermissionGranted = isPermissionGranted(Manifest.permission.RECORD_AUDIO);
        if (!isMicrophonePermissionGranted) {
            // setChecked fires its listener only when the state changes. Going to true and then
            // false makes the listener send "audio off" even when the button was already
            // unchecked.
            appearInRoomView.getToggleMuteButton().setChecked(true);
            appearInRoomView.getToggleMuteButton().setChecked(false);
            appearInRoomView.getToggleMuteButton().setEnabled(false);
        } else {
            appearInRoomView.getToggleMuteButton().setEnabled(true);

            boolean microphoneShouldBeSwitchedOff = UserDefaults.hasUserSwitchedOffMicrophone();
            // Setting the opposite value first forces the listener to run with the stored
            // microphone state. For example, a stored "off" sets true and then false, so false
            // reaches the signalling connection.
            appearInRoomView.getToggleMuteButton().setChecked(microphoneShouldBeSwitchedOff);
            appearInRoomView.getToggleMuteButton().setChecked(!microphoneShouldBeSwitchedOff);
        }
    }

    @Subscribe
    public void handleCameraLocked(CameraLockedEvent event) {
        // The lock is stored as the user's camera switch-off, and all buttons are reloaded so the
        // camera toggle sends the new state.
        UserDefaults.setUserHasSwitchedOffCamera(event.isCameraLocked());
        loadButtonState();

        if (event.isCameraLocked()) {
            Resources res = getResources();
            new AlertDialog.Builder(this)
                    .setMessage(res.getString(R.string.error__camera_locked))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void finishActivity() {
        finish();
        // The exit animation slides in from the left and out to the right.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private Animation createFadeInAnimation() {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                appearInRoomView.getKnockLayout().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return fadeInAnimation;
    }

    private void hideSoftKeyboard() {
        View focusedView = getCurrentFocus();
        // The keyboard is hidden only when a view has focus. In that case the room view height is
        // also restored and chat is marked inactive.
        if (focusedView != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            resetRoomViewHeight();
            setChatStateToInactive();
        }
    }

    private void calculateRoomViewBottomBorder() {
        ViewTreeObserver observer = appearInRoomView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This runs at the first layout. For example, a 1920 px screen and a 1720 px room
                // view give a border of 200 px.
                roomViewBottomBorder = getScreenHeight() - appearInRoomView.getHeight();
                // The listener removes itself, so the border is measured only once.
                appearInRoomView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void resetRoomViewHeight() {
        // The original height is rebuilt from the stored border. A 1920 px screen and a 200 px
        // border give 1720 px.
        appearInRoomView.setLayoutParams(new SlidingUpPanelLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getScreenHeight() - roomViewBottomBorder));
    }

    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Permiso.getInstance().setActivity(this);
        // Button state is reloaded on each resume, so any change to permissions or stored camera
        // and microphone choices takes effect.
        loadButtonState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the results to Permiso lets it call the pending callback, which starts
        // initEverything.
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
