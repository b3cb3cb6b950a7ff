/*
 * Tests room control in the in-room activity against live peers and the app's HTTP API: locking,
 * knocking in both directions, the long-press action menu and membership offers. Most rooms get a
 * nanosecond suffix, so no test meets an earlier test's room. owner() signs up a new device and
 * user and claims a room through the API clients; logIn() makes the app act as that device's user.
 * start() only builds the activity, while open() also waits for the controls and a given number of
 * rendering tiles.
 */
package in.appear.client.ui.inroom;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.MediaStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import in.appear.client.FreshApp;
import in.appear.client.R;
import in.appear.client.RoomPeer;
import in.appear.client.Wait;
import in.appear.client.backend.http.ApiClient;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.RoomKnockedEvent;
import in.appear.client.model.Knocker;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.RoomName;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.UserDefaults;
import replacement.ServerProcess;

import static in.appear.client.RoomPeer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lock, knock, the long-press action menu (kick, block, mute, membership) and the membership offer. */
@RunWith(RobolectricTestRunner.class)
public class RoomControlTest {
    private final List<RoomPeer> peers = new ArrayList<>();
    /**
     * Kept so that a test can drive the activity's lifecycle through to destroy itself, as the
     * knocker test does.
     */
    private ActivityController<AppearInRoomActivity> controller;
    private AppearInRoomActivity activity;
    private AppearInRoomView view;

    @Before
    public void setUp() {
        FreshApp.reset();
    }

    @After
    public void leave() throws Exception {
        FreshApp.leave(activity, peers);
        // The logged-in user singleton is cleared by reflection, so a login made by logIn() does
        // not carry into the next test.
        ReflectionHelpers.setStaticField(LoggedInUser.class, "instance", null);
    }

    /** Anyone may lock an unclaimed room, everyone sees it; once another user claims it, a visitor's lock is refused. */
    @Test
    public void lockToggleLocksAndUnlocksForEveryoneAndARefusedLockShowsTheError() throws Exception {
        String room = "lock" + System.nanoTime();
        RoomPeer peer = peer();
        peer.join(room);
        open(room, 1);
        ToggleButton lock = view.getToggleLockButton();
        assertEquals(View.VISIBLE, lock.getVisibility());
        // The first click locks: the peer hears isLocked true, the lock toast shows, and the
        // button reads unchecked. The second click reverses all three, so unchecked means locked.
        for (boolean locked : new boolean[] {true, false}) {
            lock.performClick();
            assertEquals(locked, peer.waitFor("room_locked").getBoolean("isLocked"));
            toast(locked ? R.string.in_room__set_lock_locked : R.string.in_room__set_lock_unlocked);
            assertEquals(!locked, lock.isChecked());
        }
        // A lock sent by the peer also reaches the app, which shows the locked toast.
        peer.emit("set_lock", json("locked", true));
        toast(R.string.in_room__set_lock_locked);
        // Claiming the room for a new user makes the app a visitor, so its next click is refused
        // with the error toast and the button stays unchecked, meaning still locked.
        owner(room);
        lock.performClick();
        toast(R.string.error__set_lock);
        assertFalse(lock.isChecked());
        // Three room_locked events: the app's two clicks and the peer's own lock; the refused
        // click adds none.
        assertEquals(3, peer.received("room_locked").size());
    }

    /** The app knocks with its snapshot: rejected, it stays outside; accepted, it joins with the key, until kicked. */
    @Test
    public void knockingAppIsLeftOutsideOrLetInWithTheKeyThenKicked() throws Exception {
        String room = "knock" + System.nanoTime();
        RoomPeer host = peer();
        host.join(room);
        // The host locks the room before the app arrives, so each start lands on the knock screen
        // instead of in the room.
        host.emit("set_lock", json("locked", true));
        host.waitFor("room_locked");
        // The first pass is rejected and the second accepted; the accepted pass leaves the app
        // inside for the kick below.
        for (boolean accept : new boolean[] {false, true}) {
            start(room);
            Wait.until("knock screen", () -> view.getKnockLayout().getVisibility() == View.VISIBLE);
            // The knock carries a snapshot of the own picture, so a frame must have rendered
            // before the button is pressed.
            Wait.until("own picture", () -> view.getLocalStreamView().getGlView().getLastRenderedFrame() != null);
            view.getKnockButton().performClick();
            assertEquals(activity.getString(R.string.in_room__tv_room_knocked), view.getKnockInstruction().getText().toString());
            JSONObject knock = host.waitFor("room_knocked");
            // Strips the data-URI prefix and decodes the JPEG; its width must be half that of the
            // last rendered frame, so a 640-wide frame gives a 320-wide snapshot.
            byte[] jpeg = Base64.getDecoder().decode(knock.getString("imageUrl").replace("data:image/jpeg;base64,", ""));
            assertEquals(view.getLocalStreamView().getGlView().getLastRenderedFrame().getWidth() / 2,
                    ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
            host.emit(accept ? "accept_knock" : "reject_knock", json("clientId", knock.getString("clientId")));
            if (!accept) {
                // After a rejection there is no event to wait for, so a fixed pause comes before
                // checking that the app is still outside and never joined.
                Wait.idle(500);
                assertEquals(View.VISIBLE, view.getKnockLayout().getVisibility());
                assertTrue(host.received("new_client").isEmpty());
                // Backing out closes this screen, so the next pass builds a new activity.
                activity.onBackPressed();
            }
        }
        // After acceptance the app joins on its own, and the room controls appear.
        Wait.until("joined", () -> view.getRoomControls().getVisibility() == View.VISIBLE);
        String self = host.waitFor("new_client").getJSONObject("client").getString("id");
        // Kicking the app must finish its activity, show the kicked toast and tell the host that
        // the app left.
        host.emit("kick_client", json("clientId", self));
        Wait.until("left", activity::isFinishing);
        toast(R.string.error__kicked_from_room);
        assertEquals(self, host.waitFor("client_left").getString("clientId"));
    }

    /** The owner of a claimed room locks it, sees the knockers' pictures in turn, lets one in, sends one away. */
    @Test
    public void ownerLocksAndAnswersKnockersInTurn() throws Exception {
        String room = "own" + System.nanoTime();
        logIn(owner(room));
        open(room, 0);
        view.getToggleLockButton().performClick();
        // Unchecked means locked, as the lock test shows.
        Wait.until("locked", () -> !view.getToggleLockButton().isChecked());
        RoomPeer welcome = peer();
        RoomPeer unwelcome = peer();
        View knockers = activity.findViewById(R.id.in_room__knocker_view);
        ImageView picture = (ImageView) knockers.findViewById(R.id.in_room__img_knocker);
        // Gives 0 while the knocker view is hidden, else the shown picture's width, which tells
        // the knockers apart: 40 for the welcome one, 20 for the other.
        Callable<Integer> shown = () -> knockers.getVisibility() != View.VISIBLE ? 0
                : ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth();
        // Both peers are refused entry and then knock. The wait after each knock stays on the
        // 40-wide picture, so the second knock queues behind the first.
        for (RoomPeer knocker : new RoomPeer[] {welcome, unwelcome}) {
            assertEquals("room_locked", knocker.join(room).getString("error"));
            knocker.emit("knock_room", json("liveVideo", true, "roomName", "/" + room, "imageUrl", jpeg(knocker == welcome ? 40 : 20)));
            Wait.until("the first knocker's picture", () -> shown.call() == 40);
        }
        knockers.findViewById(R.id.in_room__btn_accept_knock).performClick();
        // Accepting gives the welcome knocker a room key, and the view moves on to the next
        // knocker's picture.
        String key = welcome.waitFor("knock_accepted").getString("roomKey");
        Wait.until("the next knocker's picture", () -> shown.call() == 20);
        knockers.findViewById(R.id.in_room__btn_reject_knock).performClick();
        // Rejecting the last knocker leaves none waiting, and the view is hidden.
        assertEquals(View.GONE, knockers.getVisibility());

        // The welcome peer joins with the key, so the app shows one tile; the rejected peer is
        // still refused and never got a key.
        welcome.emit("join_room", json("roomName", "/" + room, "roomKey", key, "config", json()));
        welcome.waitFor("room_joined");
        tiles(1);
        assertEquals("room_locked", unwelcome.join(room).getString("error"));
        assertTrue(unwelcome.received("knock_accepted").isEmpty());

        // Once the screen is gone, its knocker view takes no more knocks from the bus.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The controller runs pause, stop and destroy, so the screen has gone through teardown
        // before the knock is posted.
        controller.pause().stop().destroy();
        // The knock is posted straight on the bus, built through Gson from the same fields a knock
        // carries, and the view must stay hidden.
        EventBus.get().post(new RoomKnockedEvent(new Gson().fromJson(
                json("clientId", unwelcome.id, "liveVideo", true, "imageUrl", jpeg(20)).toString(), Knocker.class)));
        assertEquals(View.GONE, knockers.getVisibility());
    }

    /** From the long-press menu the owner kicks one participant, offers the other membership, then blocks it. */
    @Test
    public void ownerKicksInvitesAndBlocksFromTheActionMenu() throws Exception {
        String room = "mod" + System.nanoTime();
        // The owner's credentials are kept for the API call at the end that lists the room's
        // blocks.
        DeviceCredentials self = owner(room);
        logIn(self);
        RoomPeer kicked = peer();
        RoomPeer blocked = peer();
        kicked.join(room);
        blocked.join(room);
        // Both peers are in before the app opens, so it waits for two tiles.
        open(room, 2);

        // Kicking sends client_kicked to the kicked peer and client_left to the other peer,
        // leaving one tile.
        click(menu(kicked.id).findViewById(R.id.client_action_menu__kick_action));
        assertEquals(kicked.id, kicked.waitFor("client_kicked").getString("clientId"));
        assertEquals(kicked.id, blocked.waitFor("client_left").getString("clientId"));
        tiles(1);

        // Granting membership opens a dialog; accepting it sends the peer a member_invite whose
        // inviter is the app's user.
        click(menu(blocked.id).findViewById(R.id.client_action_menu__grant_membership_action));
        Wait.until("grant dialog", () -> activity.findViewById(R.id.grant_membership_accept_button) != null);
        click(activity.findViewById(R.id.grant_membership_accept_button));
        assertEquals(UserDefaults.getUserId(), blocked.waitFor("member_invite").getJSONObject("inviter").getString("userId"));
        toast(R.string.membership_offered_to_client);

        // Blocking kicks the peer and keeps it out on rejoin with room_locked as the error; the
        // owner's API then lists exactly one block for the room.
        click(menu(blocked.id).findViewById(R.id.client_action_menu__block_action));
        blocked.waitFor("client_kicked");
        tiles(0);
        assertEquals("room_locked", blocked.join(room).getString("error"));
        assertEquals(1, answer(done -> new AuthenticatedApiClient(self).getBlockedForRoom(new RoomName(room), done, null))
                .getJSONArray("blocks").length());
    }

    /** Muting from the menu silences a participant here only; the item then offers unmute. Visitors cannot moderate. */
    @Test
    public void muteFromTheActionMenuSilencesAParticipantHereOnly() throws Exception {
        String room = "mute" + System.nanoTime();
        RoomPeer muted = peer();
        RoomPeer other = peer();
        muted.join(room);
        other.join(room);
        open(room, 2);
        // The app's own copy of the muted peer's stream, read from its tile, is what the mute item
        // changes.
        MediaStream heard = ReflectionHelpers.getField(tile(muted.id), "mediaStream");
        Wait.until("the other peer hears it", () -> other.remoteStreams.containsKey(muted.id));
        // Counts the audio_enabled messages so far; muting from the menu must send none, which the
        // check after the loop confirms.
        int audioMessages = muted.received("audio_enabled").size();
        for (boolean mute : new boolean[] {true, false}) {
            Dialog menu = menu(muted.id);
            TextView item = (TextView) menu.findViewById(R.id.client_action_menu__mute_audio_action);
            assertEquals(activity.getString(mute ? R.string.client_action_menu__mute_audio_action
                    : R.string.client_action_menu__unmute_audio_action), item.getText().toString());
            // The app is a visitor in an unclaimed room here, so kick, block and grant stay hidden
            // while mute is still offered.
            assertNoModeration(menu);
            click(item);
            // The app's copy of the peer's audio flips while the other peer still hears it
            // enabled, so the mute stays local.
            Wait.until("audio " + (mute ? "off" : "on"), () -> heard.audioTracks.getFirst().enabled() != mute);
            assertTrue(other.remoteStreams.get(muted.id).audioTracks.getFirst().enabled());
        }
        // A short pause gives any stray audio_enabled message time to arrive before the count is
        // compared.
        Wait.idle(200);
        assertEquals(audioMessages, muted.received("audio_enabled").size());
    }

    /** The logged-in visitor invited by the owner accepts, is congratulated, and has a member's rights from then on. */
    @Test
    public void invitedAppAcceptsMembershipAndIsCongratulated() throws Exception {
        // This room name contains a space, and the congratulation text must show it unchanged.
        String room = "club " + System.nanoTime();
        DeviceCredentials ownerDevice = owner(room);
        // The app logs in as another new user who owns a different room, which makes it a visitor
        // in this one.
        logIn(owner("guest" + System.nanoTime()));
        RoomPeer owner = peer();
        // The owner peer identifies with the room owner's device credentials before joining, so
        // its invite comes from the owner.
        owner.emit("identify_device", json("deviceCredentials", new JSONObject(ownerDevice.toJsonString())));
        owner.waitFor("device_identified");
        owner.join(room);
        open(room, 1);
        // As a visitor in a claimed room, the app does not see the lock button.
        assertEquals(View.GONE, view.getToggleLockButton().getVisibility());

        // The invite names the app's own client id.
        owner.emit("invite_client_as_member", json("clientId", UserDefaults.getSelfId()));
        Wait.until("offer", () -> activity.findViewById(R.id.offered_membership_accept_button) != null);
        click(activity.findViewById(R.id.offered_membership_accept_button));
        Wait.until("congratulations", () -> activity.findViewById(R.id.membership_congratulations_message) != null);
        assertEquals(String.format(activity.getString(R.string.membership_congratulations_message), room),
                ((TextView) activity.findViewById(R.id.membership_congratulations_message)).getText().toString());
        click(activity.findViewById(R.id.membership_congratulations_close_btn));
        // Closing the congratulation removes the fragment from the membership container.
        Wait.until("closed", () -> activity.getSupportFragmentManager().findFragmentById(R.id.grant_membership_container) == null);

        // Read with the owner's credentials; entry 1 must be the app's user holding the member
        // role.
        JSONObject role = answer(done -> new AuthenticatedApiClient(ownerDevice).getRolesForRoom(new RoomName(room), done, null))
                .getJSONArray("roles").getJSONObject(1); // after the owner's
        assertEquals(UserDefaults.getUserId() + " member", role.getJSONObject("user").getString("userId") + " " + role.getString("roleName"));
        activity.onBackPressed();
        // Rejoining as a member, the app gets the lock button.
        open(room, 1);
        assertEquals(View.VISIBLE, view.getToggleLockButton().getVisibility());
        assertNoModeration(menu(owner.id)); // a member cannot remove the owner, nor grant membership
    }

    private RoomPeer peer() throws Exception {
        RoomPeer peer = new RoomPeer();
        peers.add(peer);
        return peer;
    }

    private void start(String room) {
        // Grants both permissions and builds the activity but waits for nothing, so the knock test
        // can meet the knock screen before any controls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(AppearInRoomActivity.class, new Intent().putExtra("roomName", room)).setup();
        activity = controller.get();
        view = (AppearInRoomView) activity.findViewById(R.id.room__room_view);
    }

    /** Opens the room; waits for the controls and that many remote tiles showing frames. */
    private void open(String room, int others) {
        start(room);
        Wait.until("controls", () -> view.getRoomControls().getVisibility() == View.VISIBLE);
        tiles(others);
    }

    private void tiles(int count) {
        ViewGroup grid = view.getStreamsGrid();
        // Waits until the grid holds exactly count tiles and each has rendered a frame; a count of
        // 0 waits for an empty grid.
        Wait.until(count + " tiles", () -> grid.getChildCount() == count && IntStream.range(0, count)
                .allMatch(i -> ((StreamView) grid.getChildAt(i)).getGlView().getFramesRendered() > 0));
    }

    private StreamView tile(String clientId) {
        ViewGroup grid = view.getStreamsGrid();
        // Matches each tile's private clientId field; get() throws when no tile matches.
        return (StreamView) IntStream.range(0, grid.getChildCount()).mapToObj(grid::getChildAt)
                .filter(tile -> clientId.equals(ReflectionHelpers.getField(tile, "clientId"))).findFirst().get();
    }

    /** Long-presses the client's tile; returns the action menu. */
    private Dialog menu(String clientId) {
        tile(clientId).getGlView().performLongClick();
        // The latest dialog must also be showing, not only exist.
        Wait.until("menu", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void assertNoModeration(Dialog menu) {
        // Kick, block and grant must all be GONE; the mute item is not checked here.
        for (int id : new int[] {R.id.client_action_menu__kick_action, R.id.client_action_menu__block_action,
                R.id.client_action_menu__grant_membership_action}) {
            assertEquals(View.GONE, menu.findViewById(id).getVisibility());
        }
    }

    /** Butterknife drops a click until a runnable posted by the previous one has run. */
    private static void click(View view) {
        // Running the main looper's queued work first lets the previous click's runnable finish,
        // so this click is accepted.
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
    }

    private void toast(int text) {
        // Compares the latest toast's text with the given string resource.
        Wait.until("toast", () -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Turns a Volley-style callback into a returned value: the listener stores the JSON answer,
     * and the method waits until it is set.
     */
    private static JSONObject answer(Consumer<Response.Listener<JSONObject>> call) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        call.accept(answer::set);
        Wait.until("answer", () -> answer.get() != null);
        return answer.get();
    }

    /** A new device of a new user who claims the room, signed up through the app's API clients. */
    private static DeviceCredentials owner(String room) {
        // Fetches new device credentials from the API and converts the answer to DeviceCredentials
        // through Gson.
        DeviceCredentials device = new Gson().fromJson(answer(done -> new ApiClient().getDeviceCredentials(done, null))
                .toString(), DeviceCredentials.class);
        AuthenticatedApiClient api = new AuthenticatedApiClient(device);
        // A new email per call, so each owner signs up as a different user.
        String email = "u" + System.nanoTime() + "@example.com";
        // Chains the sign-up: request a code for the email, create the user with the code read
        // back from the server process, then claim the room; only the claim's answer ends the
        // wait.
        answer(done -> api.requestVerificationCodeForContactPoint(email, "email", sent ->
                api.createUser("Owner", "/" + room, "email", email, ServerProcess.lastCode(email), created ->
                        api.claimRoom(new RoomName(room), done, null), null), null));
        return device;
    }

    /** Makes the app that device, logged in. */
    private static void logIn(DeviceCredentials device) {
        UserDefaults.setDeviceCredentials(device);
        AtomicBoolean done = new AtomicBoolean();
        // Login runs asynchronously; the flag set by its success callback ends the wait.
        LoggedInUser.get().login(() -> done.set(true), null);
        Wait.until("log-in", done::get);
    }

    private static String jpeg(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 10-pixel-high image, all black since a new RGB image starts zeroed, whose width tells
        // knockers apart, wrapped as a JPEG data URI like the app's own knock image.
        ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
