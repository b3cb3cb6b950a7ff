/*
 * Frame layout for the in-room screen that inflates the in_room_view layout into itself, caches
 * its child widgets and hands them out through getters so other code can wire their behaviour. Its
 * own logic is limited to joining a room through the signalling connection and moving the local
 * stream view and the stream grid between containers. In the layout editor's preview the child
 * lookups are skipped, so every widget field stays null there.
 */
package in.appear.client.ui.inroom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.hdodenhof.circleimageview.CircleImageView;

import in.appear.client.R;
import in.appear.client.backend.AppearInBackend;
import in.appear.client.ui.inroom.entertainment.EntertainmentBottomSheet;
import in.appear.client.ui.util.BadgeView;
import in.appear.client.ui.util.RoomName;

public class AppearInRoomView extends FrameLayout {

    private SquareGridLayout streamsGrid;
    private StreamView localStreamView;
    private View fullView;

    private CircleImageView btnChat;
    private CircleImageView btnEntertainment;
    private Button btnKnock;
    private LinearLayout layoutKnock;
    private LinearLayout roomControls;
    private TextView tvKnockInstruction;

    private ToggleButton btnInvite;
    private ToggleButton btnToggleCamera;
    private ToggleButton btnToggleMute;
    private ToggleButton btnToggleLock;

    /**
     * Only stored and returned here; this class never attaches it to a view itself.
     */
    private OnTouchListener streamOnTouchListener;
    private LinearLayout streamsGridContainer;
    private ShareRoomView shareView;
    private BadgeView unreadCounter;
    private ViewGroup disconnectErrorContainer;
    private EntertainmentBottomSheet entertainmentBottomSheet;

    public AppearInRoomView(Context context) {
        this(context, null);
    }

    public AppearInRoomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each constructor ends in initView, so every creation path inflates the layout.
     */
    public AppearInRoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AppearInRoomView(Context context, AttributeSet attrs, int defStyle, int styleResource) {
        super(context, attrs, defStyle, styleResource);
        initView(context);
    }

    public void setStreamOnTouchListener(final OnTouchListener streamOnTouchListener) {
        this.streamOnTouchListener = streamOnTouchListener;
    }

    public OnTouchListener getStreamOnTouchListener() {
        return streamOnTouchListener;
    }

    /**
     * Inflating with attachToRoot true makes the layout's children children of this frame; each id
     * must exist in in_room_view with the cast type, or a ClassCastException follows.
     */
    private void initView(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.in_room_view, this, true);
        // The editor preview stops after inflating, leaving all fields null.
        if (isInEditMode()) {
            return;
        }

        streamsGrid = (SquareGridLayout) findViewById(R.id.in_room__streams_grid);
        localStreamView = (StreamView) findViewById(R.id.in_room__local_stream);
        btnInvite = (ToggleButton) findViewById(R.id.in_room__btn_invite);
        btnToggleMute = (ToggleButton) findViewById(R.id.in_room__btn_mute);
        btnToggleCamera = (ToggleButton) findViewById(R.id.in_room__btn_camera);
        btnToggleLock = (ToggleButton) findViewById(R.id.in_room__btn_lock);
        btnKnock = (Button) findViewById(R.id.in_room__btn_knock);
        btnChat = (CircleImageView) findViewById(R.id.in_room__btn_chat);
        btnEntertainment = (CircleImageView) findViewById(R.id.in_room__btn_entertainment);
        layoutKnock = (LinearLayout) findViewById(R.id.in_room__layout_knock);
        roomControls = (LinearLayout) findViewById(R.id.in_room__room_controls);
        streamsGridContainer = (LinearLayout) findViewById(R.id.in_room__streams_grid_container);
        shareView = (ShareRoomView) findViewById(R.id.in_room__share_view);
        fullView = findViewById(R.id.in_room__full_view);
        tvKnockInstruction = (TextView) findViewById(R.id.in_room__tv_room_locked);
        unreadCounter = (BadgeView) findViewById(R.id.in_room__unread_counter);
        disconnectErrorContainer = (ViewGroup) findViewById(R.id.in_room__disconnect_error);
        entertainmentBottomSheet = (EntertainmentBottomSheet) findViewById(R.id.in_room__entertainment_modal);
    }

    /**
     * Sends the join request through the signalling connection, then shows the same room name on
     * the share view.
     */
    public void joinRoom(final RoomName roomName) {
        AppearInBackend.getSignallingServerConnection().joinRoom(roomName);
        shareView.setRoomName(roomName);
    }

    public SquareGridLayout getStreamsGrid() {
        return streamsGrid;
    }

    public StreamView getLocalStreamView() {
        return localStreamView;
    }

    /**
     * The parent check makes a call on an already detached view do nothing.
     */
    public void detachLocalStreamView() {
        ViewGroup parent = (ViewGroup) localStreamView.getParent();
        if (parent != null) { parent.removeView(localStreamView); }
    }

    /**
     * Precondition: the grid must currently have a parent, since getParent is used without a null
     * check.
     */
    private void detachStreamsGrid() {
        ViewGroup parent = (ViewGroup) streamsGrid.getParent();
        parent.removeView(streamsGrid);
    }

    /**
     * Both views are removed first because a view that already has a parent cannot be added to
     * another container without an IllegalStateException. The local view then goes into the root
     * frame, which draws it over earlier children, and the grid returns to its container.
     */
    public void reattachLocalStreamView() {
        // Remove local renderer from stream grid and add to corner.
        detachLocalStreamView();
        // and detach the stream grid
        detachStreamsGrid();
        // Now attach it to the corner and streams grid back where they were before
        FrameLayout rootContainer = (FrameLayout) findViewById(R.id.in_room__container);
        rootContainer.addView(localStreamView);
        streamsGridContainer.addView(streamsGrid);
        // bring roomControls on top of everything
        roomControls.bringToFront();
    }

    public Button getKnockButton() {
        return btnKnock;
    }

    public CircleImageView getChatButton() {
        return btnChat;
    }

    public CircleImageView getEntertainmentButton() {
        return btnEntertainment;
    }

    public LinearLayout getKnockLayout() {
        return layoutKnock;
    }

    public LinearLayout getRoomControls() {
        return roomControls;
    }

    public ShareRoomView getShareView() {
        return shareView;
    }

    public View getFullView() {
        return fullView;
    }

    public TextView getKnockInstruction() {
        return tvKnockInstruction;
    }

    public ToggleButton getInviteButton() {
        return btnInvite;
    }

    public ToggleButton getToggleMuteButton() {
        return btnToggleMute;
    }

    public ToggleButton getToggleCameraButton() {
        return btnToggleCamera;
    }

    public ToggleButton getToggleLockButton() {
        return btnToggleLock;
    }

    public BadgeView getUnreadCounter() {
        return unreadCounter;
    }

    public EntertainmentBottomSheet getEntertainmentBottomSheet() {
        return entertainmentBottomSheet;
    }

    public ViewGroup getDisconnectErrorContainer() {
        return disconnectErrorContainer;
    }

}
