/*
 * Tests of the entertainment sheet and video stickers, with the app and one peer in a room made
 * fresh for each test. The peer joins before the activity is built, and joinWithAPeer keeps the
 * peer's tile for later checks. A test may pause the server process, so closePeer resumes it
 * before leaving. The static helpers walk the sheet's view tree (row, listed), find a stream's
 * sticker container (stickers) and stand in for a loaded page (playing). The server stickers
 * reached through url depend on the api.host system property.
 */
package in.appear.client.ui.inroom.entertainment;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.transport.SocketIOTransport;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import in.appear.client.FreshApp;
import in.appear.client.R;
import in.appear.client.RoomPeer;
import in.appear.client.Wait;
import in.appear.client.backend.AppearInBackend;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.inroom.AppearInRoomView;
import in.appear.client.ui.inroom.StreamView;
import in.appear.client.util.UserDefaults;
import replacement.ServerProcess;

import static in.appear.client.RoomPeer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two clients in one room: the app and a peer. */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    private RoomPeer peer;
    private AppearInRoomActivity activity;
    private AppearInRoomView view;
    private StreamView peerTile;

    @Before
    public void joinWithAPeer() throws Exception {
        FreshApp.reset();
        String room = "stickers-" + System.nanoTime(); // no client left over from another test
        peer = new RoomPeer();
        peer.join(room);
        // Granting before the activity is built keeps setup from stopping to ask for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(AppearInRoomActivity.class,
                new Intent().putExtra("roomName", room)).setup().get();
        view = (AppearInRoomView) activity.findViewById(R.id.room__room_view);
        ViewGroup grid = view.getStreamsGrid();
        // The peer is the only other client, so its tile is the grid's only child.
        Wait.until("peer's tile", () -> grid.getChildCount() == 1);
        peerTile = (StreamView) grid.getChildAt(0);
    }

    @After
    public void closePeer() throws Exception {
        // Resuming first means a test that failed while the server was paused does not leave it
        // stopped for the leave calls or later tests.
        ServerProcess.resume();
        FreshApp.leave(activity, Collections.singletonList(peer));
    }

    @Test
    public void entertainmentButtonOpensTheServersStickersWhileTheChatIsClosedAndBackClosesThem() {
        EntertainmentBottomSheet sheet = view.getEntertainmentBottomSheet();
        SlidingUpPanelLayout chat = (SlidingUpPanelLayout) activity.findViewById(R.id.room__containing_layout);
        // While the chat panel is expanded, the entertainment button does not show the sheet.
        view.getChatButton().performClick();
        Wait.until("chat open", () -> slid(chat, PanelState.EXPANDED));
        view.getEntertainmentButton().performClick();
        assertFalse(sheet.isShowing());
        // Back collapses the chat, after which the button works.
        activity.onBackPressed();
        Wait.until("chat closed", () -> slid(chat, PanelState.COLLAPSED));
        ServerProcess.pause(); // the fetch fails (Volley gives up after 7.5 s): the next opening tries again
        view.getEntertainmentButton().performClick();
        assertTrue(sheet.isShowing());
        // Eight seconds is past the 7.5 s timeout, so the failed fetch has ended before the server
        // comes back.
        Wait.idle(8000);
        ServerProcess.resume();
        activity.onBackPressed();
        // Back hides the sheet and does not finish the activity.
        assertFalse(sheet.isShowing() || activity.isFinishing());
        view.getEntertainmentButton().performClick();
        Wait.until("stickers", () -> !listed(sheet).isEmpty());
        // The server's three categories give three rows, each starting with "|" and listing its
        // stickers' descriptions.
        assertEquals("|Hello!,High five,See you|Confetti,Happy birthday,Applause|Love it,Ha ha", listed(sheet));
        // The category icon is the row's first child. A sticker's image is nested inside its own
        // group in the second child.
        Wait.until("icons", () -> ((ImageView) row(sheet, 0).getChildAt(0)).getDrawable() != null
                && ((ImageView) ((ViewGroup) row(sheet, 0).getChildAt(1)).getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void aTappedStickerPlaysOnTheSendersStreamEverywhereUntilItEnds() throws Exception {
        EntertainmentBottomSheet sheet = view.getEntertainmentBottomSheet();
        view.getEntertainmentButton().performClick();
        Wait.until("stickers", () -> !listed(sheet).isEmpty());
        // Tapping the first sticker of the first row closes the sheet and sends a video_sticker
        // event naming this client and the wave page's URL.
        row(sheet, 0).getChildAt(1).performClick();
        assertFalse(sheet.isShowing());
        JSONObject sent = peer.waitFor("video_sticker");
        assertEquals(UserDefaults.getSelfId() + " " + url("wave"),
                sent.getString("senderId") + " " + sent.getString("stickerUrl"));

        // The page says it ended, from the web view's own thread.
        WebView own = playing(view.getLocalStreamView(), sent.getString("stickerUrl"));
        // The page talks to the app through the JavaScript interface registered as "appearin",
        // which is reached by reflection. The call off the main thread means the app must hand the
        // removal back to the UI itself.
        Object bridge = shadowOf(own).getJavascriptInterface("appearin");
        new Thread(() -> ReflectionHelpers.callInstanceMethod(bridge, "animationComplete")).start();
        Wait.until("own sticker gone", () -> stickers(view.getLocalStreamView()).getChildCount() == 0);

        // The peer's sticker, sent as a web client sends it, plays on its tile.
        peer.emit("video_sticker", json("stickerId", "confetti"));
        assertEquals(peer.id, peer.waitFor("video_sticker").getString("senderId"));
        playing(peerTile, url("confetti"));
    }

    /** No documented cause makes the server send play_client_sticker: its frame is handed to the app's socket. */
    @Test
    public void aPlayClientStickerPlaysOnThatClientsStream() throws Exception {
        // The sticker carries its page URL, id and html content type, as a play_client_sticker
        // event expects.
        JSONObject sticker = json("url", url("laugh"), "id", "laugh", "contentType", "html");
        // The frame is a socket.io event packet whose JSON holds the event name and its argument
        // array.
        String frame = "5:::" + json("name", "play_client_sticker", "args",
                new JSONArray().put(json("clientId", peer.id, "sticker", sticker)));
        // The signalling connection's socket and the transport's string callback are private, so
        // reflection reaches them.
        SocketIOClient socket = ReflectionHelpers.getField(AppearInBackend.getSignallingServerConnection(), "socket");
        SocketIOTransport.StringCallback frames = ReflectionHelpers.getField(socket.getTransport(), "stringCallback");
        // Posting to the transport's server thread delivers the frame on the same thread that real
        // incoming frames use.
        socket.getTransport().getServer().post(() -> frames.onStringAvailable(frame));
        // A page that never says it ended goes after 10 s.
        playing(peerTile, url("laugh"));
        // Ten seconds on the main looper clock passes the timeout, and the sticker's web view is
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, stickers(peerTile).getChildCount());
    }

    private static String url(String sticker) {
        // For example, with api.host set to the test server, "wave" maps to that host followed by
        // /stickers/wave.html.
        return System.getProperty("api.host") + "/stickers/" + sticker + ".html";
    }

    /** Waits for the sticker's web view on that stream, then lets its page load. */
    private static WebView playing(StreamView stream, String url) {
        Wait.until("sticker on the stream", () -> stickers(stream).getChildCount() == 1);
        WebView webView = (WebView) stickers(stream).getChildAt(0);
        // URL and visibility are joined so one assertion checks that the right page loaded in a
        // visible view.
        assertEquals(url + " " + View.VISIBLE, shadowOf(webView).getLastLoadedUrl() + " " + webView.getVisibility());
        // Robolectric loads no pages, so the finished-load callback is called by hand to let the
        // app show the sticker.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        return webView;
    }

    /** The panel slides as frames are drawn, which Robolectric does not do by itself. */
    private static boolean slid(SlidingUpPanelLayout panel, PanelState state) {
        panel.computeScroll();
        return panel.getPanelState() == state;
    }

    private static ViewGroup stickers(StreamView stream) {
        return (ViewGroup) stream.findViewById(R.id.stream_view__sticker_view);
    }

    /** Row i of the sheet (a category's icon, then its stickers), or null. */
    private static ViewGroup row(EntertainmentBottomSheet sheet, int i) {
        // The rows live two levels down: the sheet's first child, then its first child.
        ViewGroup rows = (ViewGroup) ((ViewGroup) sheet.getChildAt(0)).getChildAt(0);
        // Returning null past the last row is what ends the loop in listed.
        return i < rows.getChildCount() ? (ViewGroup) ((ViewGroup) rows.getChildAt(i)).getChildAt(0) : null;
    }

    /** The stickers' descriptions, a row after each "|". */
    private static String listed(EntertainmentBottomSheet sheet) {
        StringBuilder listed = new StringBuilder();
        for (int i = 0; row(sheet, i) != null; i++) {
            // j starts at 1 to skip the category icon in column 0. The first sticker of a row gets
            // "|" and the others get ",".
            for (int j = 1; j < row(sheet, i).getChildCount(); j++) {
                listed.append(j == 1 ? "|" : ",").append(row(sheet, i).getChildAt(j).getContentDescription());
            }
        }
        return listed.toString();
    }
}
