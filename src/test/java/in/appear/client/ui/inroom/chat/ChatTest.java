/*
 * Robolectric tests that put the in-room activity and a scripted peer named Pat in one room and
 * check the chat: sending from the input, unread badges, toasts and sounds while the chat is
 * closed, typing indicators, and messages kept across recreation. Each test calls open with its
 * own room name. open has the peer join first, builds the activity with camera and microphone
 * granted, and binds the view fields through bind. bind must run again after any recreate, because
 * the old views are gone. The helpers shown, counted and slid are conditions that Wait.until
 * polls.
 */
package in.appear.client.ui.inroom.chat;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import in.appear.client.FreshApp;
import in.appear.client.R;
import in.appear.client.RoomPeer;
import in.appear.client.Wait;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.inroom.AppearInRoomView;
import in.appear.client.ui.inroom.StreamView;
import in.appear.client.ui.util.BadgeView;
import in.appear.client.util.SoundManager;
import in.appear.client.util.UserDefaults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app and a peer named Pat in one room. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Shared with the grant in open, so the permissions are set on the same application the
     * activity runs in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private RoomPeer peer;
    /**
     * Stays null until a test reaches open, and leave copes with that.
     */
    private ActivityController<AppearInRoomActivity> controller;
    /**
     * The view fields below are set only by bind and point at the current activity's views.
     */
    private AppearInRoomView view;
    private SlidingUpPanelLayout panel;
    private EditText input;
    private BadgeView badge;
    /**
     * Shadow of the sound manager's pool, used to ask whether the chat sound resource was played.
     */
    private ShadowSoundPool sounds;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        // The pool sits in a private field named soundPool, so reflection reaches it. Clearing it
        // makes sure that only plays from this test count.
        sounds = shadowOf((SoundPool) ReflectionHelpers.getField(SoundManager.get(), "soundPool"));
        sounds.clearPlayed();
        // The avatar is an android.resource URI to the app's launcher drawable, so it resolves
        // without a network fetch.
        peer = new RoomPeer().loggedInAs("Pat", "android.resource://in.appear.client/" + R.drawable.ic_launcher);
    }

    @After
    public void leave() throws Exception {
        // A test that failed before open passes a null activity, and the peer is still cleaned up.
        FreshApp.leave(controller == null ? null : controller.get(), Collections.singletonList(peer));
    }

    @Test
    public void sentFromTheInputOnceShowsWhenBackAndReadByThePeer() throws Exception {
        StreamView tile = open("room-chat-send");
        TextView name = (TextView) tile.findViewById(R.id.client_metadata__display_name);
        // Typing starts only once the peer's name shows on its tile, so the peer is fully known to
        // the app first.
        Wait.until("Pat's name", () -> "Pat".contentEquals(name.getText()));
        // A blank, spaces-only message is submitted first. The later count of exactly 2
        // chat_message events proves it was never sent.
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        input.setText("Hello");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        JSONObject hello = peer.waitFor("chat_message");
        // Text and sender are joined into one string so a single assertion checks both and shows
        // both on failure.
        assertEquals("Hello " + UserDefaults.getSelfId(), hello.getString("text") + " " + hello.getString("senderId"));
        Wait.until("Hello in the chat", () -> shown("Hello"));

        input.setText("Bye");
        // A full Enter press, down then up, must send Bye once. The count of 2 below would catch a
        // send on each event.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("Bye", peer.waitFor("chat_message").getString("text"));
        Wait.until("Bye in the chat", () -> shown("Bye"));
        // Blank is not sent, and a key press sends once: typing, then inactive, for each of the 3 sends.
        Wait.idle(300);
        // Earlier events are given time to arrive before counting, so a late duplicate would still
        // be seen.
        assertEquals(2, peer.received("chat_message").size());
        assertEquals(6, peer.received("chat_state").size());
        // Messages the app sends itself never play the chat sound.
        assertFalse(sounds.wasResourcePlayed(R.raw.chat));

        // Pat reports having read up to Hello's timestamp, and the chat then marks the message
        // with a check mark and the reader's name.
        peer.emit("chat_read_state", RoomPeer.json("timestamp", hello.getString("timestamp")));
        Wait.until("read by Pat", () -> shown("\u2713 Pat"));
    }

    @Test
    public void whileClosedAMessageToastsRingsAndCountsUntilOpened() throws Exception {
        open("room-chat-unread");
        // An 8 by 8 JPEG is encoded in memory and sent as a base64 data URI. That lets the toast
        // decode a real bitmap avatar with no network.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        peer.emit("chat_message", RoomPeer.json("text", "Hi there",
                "avatar", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg.toByteArray())));
        // The chat panel is still collapsed, so the message counts as unread.
        Wait.until("badge 1", () -> counted(1));
        View toast = controller.get().findViewById(R.id.in_room__chat_toast_view);
        assertEquals("Hi there", ((TextView) toast.findViewById(R.id.in_room__chat_message_toast)).getText().toString());
        assertTrue(((ImageView) toast.findViewById(R.id.in_room__avatar)).getDrawable() instanceof BitmapDrawable);
        assertTrue(sounds.wasResourcePlayed(R.raw.chat));
        peer.emit("chat_message", RoomPeer.json("text", "Still there?"));
        Wait.until("badge 2", () -> counted(2));

        // Opened by the button, then by dragging: the badge goes and the read state is sent.
        peer.waitFor("chat_message");
        String second = peer.waitFor("chat_message").getString("timestamp");
        // Expanding the panel clears the badge and sends a read state naming this client and the
        // latest message.
        view.getChatButton().performClick();
        Wait.until("chat open", () -> slid(PanelState.EXPANDED));
        assertEquals(View.INVISIBLE, badge.getVisibility());
        JSONObject read = peer.waitFor("chat_read_state");
        assertEquals(UserDefaults.getSelfId() + " " + second, read.getString("clientId") + " " + read.getString("timestamp"));
        // Back only collapses the open chat here; the activity stays.
        controller.get().onBackPressed();
        Wait.until("chat closed", () -> slid(PanelState.COLLAPSED));
        peer.emit("chat_message", RoomPeer.json("text", "Third"));
        String third = peer.waitFor("chat_message").getString("timestamp");
        Wait.until("badge 1 again", () -> counted(1));
        // Setting the panel state directly stands in for a drag, which takes the same path as the
        // button.
        panel.setPanelState(PanelState.EXPANDED);
        Wait.until("chat open", () -> slid(PanelState.EXPANDED));
        assertEquals(third, peer.waitFor("chat_read_state").getString("timestamp"));
    }

    @Test
    public void typingShowsOnTheTypistsStreamUntilItStops() throws Exception {
        StreamView tile = open("room-chat-typing");
        // One typed character is enough to send a typing state.
        input.setText("H");
        assertEquals("typing", peer.waitFor("chat_state").getString("chatState"));
        // Five seconds on the main looper clock with no more input turns the state to inactive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("inactive", peer.waitFor("chat_state").getString("chatState"));

        View typing = tile.findViewById(R.id.stream_view__typing_indicator);
        peer.emit("chat_state", RoomPeer.json("chatState", "typing"));
        Wait.until("typing shown", () -> typing.getVisibility() == View.VISIBLE);
        // Its three dots take their size from its width, and its layout then settles.
        View dot = ((ViewGroup) typing).getChildAt(0);
        // Integer division is used, so for a width of 300 each dot is 300/3 - 300/30*2 = 100 - 20
        // = 80. Checking isLayoutRequested waits for the layout pass that applies those sizes.
        Wait.until("dots sized", () -> !typing.isLayoutRequested() && typing.getWidth() > 0
                && dot.getWidth() == typing.getWidth() / 3 - typing.getWidth() / 30 * 2);
        peer.emit("chat_state", RoomPeer.json("chatState", "inactive"));
        Wait.until("typing gone", () -> typing.getVisibility() == View.GONE);
    }

    @Test
    public void aRecreatedScreenShowsEarlierMessagesQuietlyAndTheNextRoomStartsEmpty() throws Exception {
        open("room-chat-history");
        peer.emit("chat_message", RoomPeer.json("text", "Before"));
        Wait.until("Before in the chat", () -> shown("Before"));
        // Sounds from the live message are cleared, so only a replay after recreation would be
        // seen.
        sounds.clearPlayed();
        controller.recreate();
        // recreate builds new views, so the fields are bound again.
        bind();
        // The restored message still counts as unread, yet neither a sound nor a toast is
        // replayed.
        Wait.until("Before again", () -> shown("Before") && counted(1));
        Wait.idle(300);
        assertFalse(sounds.wasResourcePlayed(R.raw.chat));
        assertNull(((ChatToastView) controller.get().findViewById(R.id.in_room__chat_toast_view)).getShownChatMessage());

        // With the chat closed, back leaves the room. open then builds a new activity for the same
        // room name, and the earlier message must not be in it.
        controller.get().onBackPressed();
        open("room-chat-history");
        Wait.idle(300);
        assertFalse(shown("Before"));
    }

    /** Opens the peer's room with the permissions granted; returns the peer's tile. */
    private StreamView open(String room) {
        // The peer is in the room before the activity starts, so its tile appears on arrival.
        peer.join(room);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(AppearInRoomActivity.class, new Intent().putExtra("roomName", room)).setup();
        bind();
        ViewGroup grid = view.getStreamsGrid();
        // Exactly one tile and visible room controls mean the app has joined and sees only Pat.
        Wait.until("peer's tile", () -> grid.getChildCount() == 1 && view.getRoomControls().getVisibility() == View.VISIBLE);
        return (StreamView) grid.getChildAt(0);
    }

    private void bind() {
        view = (AppearInRoomView) controller.get().findViewById(R.id.room__room_view);
        panel = (SlidingUpPanelLayout) controller.get().findViewById(R.id.room__containing_layout);
        input = (EditText) controller.get().findViewById(R.id.room__message_input);
        badge = view.getUnreadCounter();
    }

    private boolean shown(String text) {
        ArrayList<View> found = new ArrayList<>();
        // The search covers only the chat view. It matches any view whose text contains the
        // string, ignoring case.
        controller.get().findViewById(R.id.room__chat_view).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private boolean counted(int unread) {
        // The badge counts only when it is visible and shows exactly that number, so a hidden
        // stale count fails.
        return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(String.valueOf(unread));
    }

    /** The panel slides as frames are drawn, which Robolectric does not do by itself. */
    private boolean slid(PanelState state) {
        // computeScroll advances the panel's slide by one step; the poll repeats it until the
        // state settles.
        panel.computeScroll();
        return panel.getPanelState() == state;
    }
}
