/*
 * Drives the in-room activity end to end against live room peers. It covers joining and
 * permissions, remote tiles with names and sounds, leaving, mute and camera toggles, camera
 * switching and errors, sharing, reconnection and headset routing. Most tests go through open(),
 * which grants camera and microphone, builds the activity and waits for the controls. When peers
 * exist, open() also waits for the first remote tile to render, and it sets the activity and view
 * fields that the test then inspects. setUp resets FreshApp and clears the sound record; the
 * after-hook passes the activity and every recorded peer to FreshApp.leave.
 */
package in.appear.client.ui.inroom;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import in.appear.client.FreshApp;
import in.appear.client.R;
import in.appear.client.RoomPeer;
import in.appear.client.Wait;
import in.appear.client.backend.AppearInBackend;
import in.appear.client.util.Constants;
import in.appear.client.util.SoundManager;
import in.appear.client.util.UserDefaults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppearInRoomActivityTest {
    /**
     * The two runtime permissions the room needs; the join test compares them as sets, so their
     * order here does not matter.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every peer a test created through peer(), so the after-hook can take them all out together
     * with the activity.
     */
    private final List<RoomPeer> peers = new ArrayList<>();
    private AppearInRoomActivity activity;
    private AppearInRoomView view;
    /**
     * Shadow of the sound manager's private pool, read by reflection, used to assert which sound
     * resources were played.
     */
    private ShadowSoundPool sounds;

    @Before
    public void setUp() {
        FreshApp.reset();
        sounds = shadowOf((SoundPool) ReflectionHelpers.getField(SoundManager.get(), "soundPool"));
        // Clearing the played list keeps an enter or leave sound from an earlier test from
        // satisfying this test's assertions.
        sounds.clearPlayed();
    }

    @After
    public void leave() throws Exception {
        FreshApp.leave(activity, peers);
    }

    /** A fresh install: no device credentials yet. */
    @Test
    public void joinAsksForCameraAndMicrophoneThenShowsTheRoom() {
        // No permission is granted before this build, so the activity has to request both before
        // the room view can appear.
        activity = Robolectric.buildActivity(AppearInRoomActivity.class,
                new Intent().putExtra("roomName", "room-join")).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(PERMISSIONS)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The granted result is handed to the activity directly, with the request's own code and
        // permission order and both entries granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        view = (AppearInRoomView) activity.findViewById(R.id.room__room_view);
        Wait.until("controls", () -> view.getRoomControls().getVisibility() == View.VISIBLE);

        assertEquals(String.format(activity.getString(R.string.app_name_with_room_name), "room-join"), activity.getTitle());
        // Rendered frames in the own view show that the local camera stream reached the screen.
        Wait.until("own frames", () -> view.getLocalStreamView().getGlView().getFramesRendered() > 0);
        assertEquals(String.format(activity.getString(R.string.notification__in_room_title), "room-join"), inRoomNotification());
        // The test ends only once no view in the window carries the disconnected text, so a
        // settled join is what gets left.
        Wait.until("disconnected toast gone", () -> disconnectedToast() == null);
    }

    @Test
    public void twoClientsSeeEachOtherWithNameAndSounds() throws Exception {
        // The peer logs in with a name and an avatar resource URI, so the app's tile for it has
        // both to show.
        RoomPeer peer = peer().loggedInAs("Pat", "android.resource://in.appear.client/" + R.drawable.ic_launcher);
        peer.join("room-two");
        StreamView tile = open("room-two");
        // The peer was already in the room, so the app's arrival plays the enter sound.
        assertTrue(sounds.wasResourcePlayed(R.raw.enter));
        // The peer's remote streams are keyed by client id, so the app's self id there proves that
        // media also flowed from the app to the peer.
        Wait.until("peer gets the app's stream", () -> peer.remoteStreams.containsKey(UserDefaults.getSelfId()));
        TextView name = (TextView) tile.findViewById(R.id.client_metadata__display_name);
        ImageView avatar = (ImageView) tile.findViewById(R.id.client_metadata__avatar);
        Wait.until("name and avatar", () -> "Pat".equals(name.getText().toString())
                && avatar.getDrawable() instanceof BitmapDrawable); // the placeholder is a shape
        peer.emit("enable_video", RoomPeer.json("enabled", false));
        // With the peer's video off, the name's parent container must become visible on the tile.
        Wait.until("name shown for video off", () -> ((View) name.getParent()).getVisibility() == View.VISIBLE);

        // The offer came from the app: the peer's candidates, sent before its answer, reached it.
        Map<String, Object> connections = ReflectionHelpers.getField(AppearInBackend.getWebRtcClient(), "aiPeerConnections");
        // Reaches into the backend's WebRTC client, whose connection map is keyed by client id,
        // for the connection to this peer.
        PeerConnection connection = ReflectionHelpers.getField(connections.get(peer.id), "peerConnection");
        // A one-element array lets the stats callback store its result, since a lambda cannot
        // assign a local variable; the wait that follows polls it.
        StatsReport[][] stats = new StatsReport[1][];
        connection.getStats(reports -> stats[0] = reports, null);
        Wait.until("stats", () -> stats[0] != null);
        assertTrue(Arrays.toString(stats[0]).contains("googRemoteCandidateType: local"));

        peer.leave();
        // When the peer leaves, the grid drops its only tile and the leave sound plays.
        Wait.until("tile removed", () -> view.getStreamsGrid().getChildCount() == 0);
        assertTrue(sounds.wasResourcePlayed(R.raw.leave));
    }

    @Test
    public void leavingByBackOrUpTellsTheOthers() throws Exception {
        RoomPeer peer = peer();
        peer.join("room-leave");
        // Pass 0 leaves by back and pass 1 by the Up item; the peer stays in the room across both
        // passes, so the second pass opens and joins again.
        for (int way = 0; way < 2; way++) {
            open("room-leave");
            // Read again on each pass, after that pass's open.
            String self = UserDefaults.getSelfId();
            Wait.until("peer gets the app's stream", () -> peer.remoteStreams.containsKey(self));
            if (way == 0) {
                activity.onBackPressed();
            } else {
                shadowOf(activity).clickMenuItem(android.R.id.home);
            }
            // Either way the peer must get client_left with the app's id, the activity must
            // finish, the peer must hold no stream from the app, and the in-room notification must
            // be gone.
            assertEquals(self, peer.waitFor("client_left").getString("clientId"));
            assertTrue(activity.isFinishing());
            assertTrue(peer.remoteStreams.isEmpty());
            assertNull(inRoomNotification());
        }
    }

    /** The full screen's white text stands on black, not on the window's light background. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFullRoomShowsTheFullViewOnBlack() throws Exception {
        // Eight peers are already in the room when the app arrives, and the test expects the full
        // view instead of the controls.
        for (int i = 0; i < 8; i++) {
            peer().join("room-full");
        }
        // Permissions are granted here instead of through open(), because open() waits for the
        // room controls, which this case never shows.
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity = Robolectric.buildActivity(AppearInRoomActivity.class,
                new Intent().putExtra("roomName", "room-full")).setup().get();
        view = (AppearInRoomView) activity.findViewById(R.id.room__room_view);
        Wait.until("full view", () -> view.getFullView().getVisibility() == View.VISIBLE);
        assertFalse(view.getRoomControls().getVisibility() == View.VISIBLE);
        ImageView background = (ImageView) activity.findViewById(R.id.room__background_image);
        Wait.until("black background image", () -> background.getDrawable() instanceof ColorDrawable
                && ((ColorDrawable) background.getDrawable()).getColor() == Color.BLACK);
        View root = activity.getWindow().getDecorView();
        // Draws the whole window into a bitmap; the native graphics mode on the test is what gives
        // real pixel values here.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] text = new int[2];
        view.getFullView().getLocationInWindow(text);
        // Samples the pixel two to the left of the full view's left edge, at half its height. A
        // view at x=40, y=100 and 200 tall gives (38, 200), which must be black.
        assertEquals(Color.BLACK, screen.getPixel(text[0] - 2, text[1] + view.getFullView().getHeight() / 2));
    }

    @Test
    public void togglesMuteAndCameraAndShowsAPeersMute() throws Exception {
        RoomPeer peer = peer();
        peer.join("room-mute");
        StreamView tile = open("room-mute");
        // new_client carries the app's id as the room knows it; it is read before any toggle is
        // pressed.
        String self = peer.waitFor("new_client").getJSONObject("client").getString("id");
        MediaStream local = ReflectionHelpers.getField(AppearInBackend.getWebRtcClient(), "localMediaStream");

        // Each click disables the local track at once, and the peer then gets the matching event;
        // joining id and flag into one string shows both in a failure message.
        view.getToggleMuteButton().performClick();
        assertFalse(local.audioTracks.getFirst().enabled());
        JSONObject audio = peer.waitFor("audio_enabled");
        assertEquals(self + " false", audio.getString("clientId") + " " + audio.getBoolean("isAudioEnabled"));
        view.getToggleCameraButton().performClick();
        assertFalse(local.videoTracks.getFirst().enabled());
        JSONObject video = peer.waitFor("video_enabled");
        assertEquals(self + " false", video.getString("clientId") + " " + video.getBoolean("isVideoEnabled"));

        // The other side's mute shows on its tile.
        peer.emit("enable_audio", RoomPeer.json("enabled", false));
        View microphoneOff = tile.findViewById(R.id.stream_view__microphone_off);
        Wait.until("microphone off icon", () -> microphoneOff.getVisibility() == View.VISIBLE);
        // Audio is turned back on first, so that with video off the tile's status text must read
        // audio only.
        peer.emit("enable_audio", RoomPeer.json("enabled", true));
        peer.emit("enable_video", RoomPeer.json("enabled", false));
        TextView status = (TextView) tile.findViewById(R.id.stream_status__text);
        Wait.until("audio only", () -> activity.getString(R.string.stream_status__audio_only).equals(status.getText().toString()));

        // Remembered for the next join.
        activity.onBackPressed();
        open("room-mute");
        // On the rejoin the app announces audio and video both off and shows both buttons
        // unchecked, so the off state lasts beyond leaving.
        JSONObject client = peer.waitFor("new_client").getJSONObject("client");
        assertFalse(client.getBoolean("isAudioEnabled") || client.getBoolean("isVideoEnabled"));
        assertFalse(view.getToggleMuteButton().isChecked() || view.getToggleCameraButton().isChecked());
    }

    /** Each join starts from the state it sends, whatever enable_audio/enable_video said in the room before. */
    @Test
    public void theNextRoomGetsTheMicrophoneAndCameraStateItsJoinSends() throws Exception {
        // Two rounds of clicks bring both toggles back to where they began, while still sending
        // the toggle events in the first room.
        open("room-state-a");
        for (int click = 0; click < 2; click++) {
            view.getToggleMuteButton().performClick();
            view.getToggleCameraButton().performClick();
        }
        activity.onBackPressed();
        // The stored choice is then set to off directly, so the next join has to send off whatever
        // the first room last heard.
        UserDefaults.setUserHasSwitchedOffMicrophone(true);
        UserDefaults.setUserHasSwitchedOffCamera(true);
        RoomPeer present = peer();
        present.join("room-state-b");
        open("room-state-b");
        JSONObject client = present.waitFor("new_client").getJSONObject("client");
        assertEquals("false false", client.getBoolean("isAudioEnabled") + " " + client.getBoolean("isVideoEnabled"));
        // A second peer joining reads the client list from its room_joined answer; the app's entry
        // there must also show both off.
        JSONArray clients = peer().join("room-state-b").getJSONObject("room").getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getString("id").equals(client.getString("id"))) {
                assertFalse(clients.getJSONObject(i).getBoolean("isAudioEnabled") || clients.getJSONObject(i).getBoolean("isVideoEnabled"));
                return;
            }
        }
        // Reached only when no client in the list carries the app's id.
        throw new AssertionError("the app is not in room_joined: " + clients);
    }

    @Test
    public void tappingTheOwnViewSwitchesCameraAndALockedCameraShowsTheError() {
        open("room-camera");
        // The tint check reads the last rendered frame, so a frame has to exist first.
        Wait.until("front camera picture", () -> view.getLocalStreamView().getGlView().getLastRenderedFrame() != null);
        assertTrue(frontCamera(view));
        // Clicking the own GL view switches to the other camera, and the tint check then turns
        // false.
        view.getLocalStreamView().getGlView().performClick();
        Wait.until("back camera picture", () -> !frontCamera(view));

        activity.onBackPressed();
        // With the cameras locked, the next open must show the camera-locked dialog and leave the
        // camera toggle unchecked.
        VideoCapturer.setCamerasLocked(true);
        open("room-camera");
        Wait.until("camera locked error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.error__camera_locked),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(view.getToggleCameraButton().isChecked());
    }

    @Test
    public void shareViewAndInviteButtonOpenTheShareChooserWithTheRoomLink() {
        open("room-share");
        Wait.until("share view", () -> view.getShareView().getVisibility() == View.VISIBLE);
        view.getShareView().findViewById(R.id.btn_invite).performClick();
        view.getInviteButton().performClick();
        // Each of the two clicks started one chooser; every chooser's shared text must end with a
        // space, the backend host, a slash and the room name, for example " <host>/room-share".
        for (int i = 0; i < 2; i++) {
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.endsWith(" " + Constants.BACKEND_HOST + "/room-share"));
        }
    }

    @Test
    public void aDroppedConnectionShowsDisconnectedThenRejoins() throws Exception {
        RoomPeer peer = peer();
        peer.join("room-drop");
        open("room-drop");
        String self = UserDefaults.getSelfId();
        // Waiting for the toast to clear first means its next appearance comes from the dropped
        // connection.
        Wait.until("disconnected toast gone", () -> disconnectedToast() == null);
        SocketIOClient socket = ReflectionHelpers.getField(AppearInBackend.getSignallingServerConnection(), "socket");
        // Cutting the socket.io transport drops the signalling connection without the app choosing
        // to leave.
        socket.getTransport().disconnect();

        Wait.until("disconnected toast", () -> disconnectedToast() != null);
        assertEquals(self, peer.waitFor("client_left").getString("clientId"));
        // The rejoin gives the app a new self id. The peer must hold a stream under that new id,
        // and the grid must again hold the peer's one tile.
        Wait.until("rejoined", () -> !self.equals(UserDefaults.getSelfId())
                && peer.remoteStreams.containsKey(UserDefaults.getSelfId()) && view.getStreamsGrid().getChildCount() == 1);
        Wait.until("disconnected toast gone", () -> disconnectedToast() == null);
    }

    @Test
    public void headsetPlugSwitchesSpeakerphone() {
        open("room-headset");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With no headset the speakerphone is on. A plug broadcast with state 1 turns it off, and
        // state 0 turns it back on; the idle calls give the receiver time to run.
        assertTrue(audio.isSpeakerphoneOn());
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Wait.idle(100);
        assertFalse(audio.isSpeakerphoneOn());
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Wait.idle(100);
        assertTrue(audio.isSpeakerphoneOn());
    }

    private RoomPeer peer() throws Exception {
        // Each peer is recorded so the after-hook can take it out of the room.
        RoomPeer peer = new RoomPeer();
        peers.add(peer);
        return peer;
    }

    /** Opens the room with the permissions granted; returns the first remote tile once it shows frames, if any. */
    private StreamView open(String room) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity = Robolectric.buildActivity(AppearInRoomActivity.class, new Intent().putExtra("roomName", room)).setup().get();
        view = (AppearInRoomView) activity.findViewById(R.id.room__room_view);
        Wait.until("controls", () -> view.getRoomControls().getVisibility() == View.VISIBLE);
        // With no peers there is no tile to wait for, so null is returned.
        if (peers.isEmpty()) {
            return null;
        }
        ViewGroup grid = view.getStreamsGrid();
        // Exactly one tile is expected, because each caller that has peers has exactly one peer in
        // the room when it opens.
        Wait.until("remote frames", () -> grid.getChildCount() == 1
                && ((StreamView) grid.getChildAt(0)).getGlView().getFramesRendered() > 0);
        return (StreamView) grid.getChildAt(0);
    }

    private String inRoomNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first notification's title is read; null when nothing is posted.
        return all.isEmpty() ? null : all.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    private View disconnectedToast() {
        // Searches the views under the activity window's decor view for the disconnected text;
        // null when none carries it.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.toast__disconnected),
                View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The own picture's tint: the stand-in's front camera is reddish (V high), its back one is not. */
    private static boolean frontCamera(AppearInRoomView view) {
        android.graphics.YuvImage picture = view.getLocalStreamView().getGlView().getLastRenderedFrame();
        // The & 0xff reads the byte as 0 to 255, so a stored -100 counts as 156; index
        // width*height is the first byte after the full-size luma plane.
        return (picture.getYuvData()[picture.getWidth() * picture.getHeight()] & 0xff) > 132;
    }
}
