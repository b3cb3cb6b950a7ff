/*
 * Robolectric test that puts the app's WebRTC client through one incoming call and checks the
 * statistics overlay on the remote tile. A second connection is built straight from
 * PeerConnectionFactory with a camera stream, and its offer comes back through SDPObserver. That
 * offer is handed to the client as peer "peer", and the test waits for one tile in the room view's
 * streams grid. It then polls that tile's PeerStatsView until the text matches FIGURES, leaves the
 * room, and checks that the text no longer changes.
 */
package in.appear.client.webrtc;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;

import java.lang.reflect.Proxy;
import java.util.Collections;

import in.appear.client.FreshApp;
import in.appear.client.Wait;
import in.appear.client.backend.AppearInBackend;
import in.appear.client.debug.ui.PeerStatsView;
import in.appear.client.model.IceServerConfig;
import in.appear.client.ui.inroom.AppearInRoomView;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AIPeerConnectionTest {
    /**
     * matches() must cover the whole text, so all three lines are needed, and each number must
     * start with 1-9. For example "Bitrate: 350 kbps\nFrame: 640x480\nFrame rate: 30 fps" passes,
     * but a 0 kbps bitrate or an empty frame size keeps the wait going.
     */
    private static final String FIGURES = "Bitrate: [1-9]\\d* kbps\nFrame: [1-9]\\d*x[1-9]\\d*\nFrame rate: [1-9]\\d* fps";

    @Before
    public void setUp() {
        FreshApp.reset();
    }

    /**
     * The app's connection answers an offer from a plain stand-in connection that sends a camera
     * stream; the remote tile's overlay then shows the local encoder figures, until leaving.
     */
    @Test
    public void statsOverlayShowsEncoderFiguresUntilLeaving() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppearInRoomView roomView = new AppearInRoomView(activity);
        WebRtcClient client = AppearInBackend.getWebRtcClient();
        // The view is set before any offer arrives, because the tile is later read from this
        // view's grid.
        client.setView(roomView);
        client.addPeerConnection("peer", Collections.<IceServerConfig>emptyList());

        // A one-element array lets the anonymous callback store the offer, since it can only
        // capture effectively final locals.
        final SessionDescription[] offer = new SessionDescription[1];
        SDPObserver remote = new SDPObserver(new SDPObserver.Callbacks() {
            @Override public void readyToSendSdpOffer(SessionDescription sdp) { offer[0] = sdp; }
            // The client's answer is never applied back to this connection; only the offer is
            // needed.
            @Override public void readyToSendSdpAnswer(SessionDescription sdp) { }
        });
        PeerConnectionFactory factory = new PeerConnectionFactory();
        // The observer is a dynamic proxy whose every method does nothing, so all events of this
        // connection are ignored.
        PeerConnection remoteConnection = factory.createPeerConnection(
                Collections.<PeerConnection.IceServer>emptyList(), remote.constraints,
                (PeerConnection.Observer) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {PeerConnection.Observer.class}, (proxy, method, args) -> null));
        MediaStream camera = factory.createLocalMediaStream("remote");
        camera.addTrack(factory.createVideoTrack("remotev0", factory.createVideoSource(
                VideoCapturer.create(VideoCapturer.BACK_CAMERA), new MediaConstraints())));
        remoteConnection.addStream(camera);
        remote.setPeerConnection(remoteConnection);
        remote.createOffer();
        // Offer creation completes asynchronously through the callback, so the test waits for
        // offer[0].
        Wait.until("remote offer", () -> offer[0] != null);

        client.setRemoteDescription("peer", offer[0]);
        final ViewGroup grid = roomView.getStreamsGrid();
        Wait.until("remote tile", () -> grid.getChildCount() == 1);
        final PeerStatsView stats = statsViewOf((ViewGroup) grid.getChildAt(0));
        Wait.until("encoder figures", () -> stats.getText().toString().matches(FIGURES));

        client.leaveRoom();
        Wait.until("tile removed", () -> grid.getChildCount() == 0);
        // The text is taken after the tile is gone, and must be unchanged 2500 ms later; any
        // overlay update after leaving fails the assertion.
        String last = stats.getText().toString();
        Wait.idle(2500);
        assertEquals(last, stats.getText().toString());
    }

    /**
     * Only direct children are searched, and the first PeerStatsView wins. If none is found, the
     * AssertionError fails the test.
     */
    private static PeerStatsView statsViewOf(ViewGroup streamView) {
        for (int i = 0; i < streamView.getChildCount(); i++) {
            if (streamView.getChildAt(i) instanceof PeerStatsView) {
                return (PeerStatsView) streamView.getChildAt(i);
            }
        }
        throw new AssertionError("no statistics overlay");
    }
}
