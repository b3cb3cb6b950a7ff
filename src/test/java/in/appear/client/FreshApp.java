package in.appear.client;

import android.app.Activity;
import android.os.Looper;

import com.koushikdutta.async.AsyncServer;

import org.robolectric.util.ReflectionHelpers;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import in.appear.client.backend.AppearInBackend;
import in.appear.client.eventbus.EventBus;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.UserDefaults;
import replacement.ServerProcess;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts as a fresh install against the replacement server: the app's singletons live
 * on between the tests of one JVM, so nothing stored, logged in or registered is kept.
 */
public final class FreshApp {
    private FreshApp() {
    }

    public static void reset() {
        ServerProcess.start();
        UserDefaults.dropAllUserDefaults();
        ReflectionHelpers.setStaticField(LoggedInUser.class, "instance", null);
        EventBus.reset();
        AppearInBackend.reset();
        VideoCapturer.setCamerasLocked(false);
        // The design library's snackbar queue too: the host drops a shown snackbar's timeout with the main
        // looper and its screen lives on, so it would stay current; the next one would wait behind it, held
        // only by the queue's weak reference, and be lost if a GC came first.
        ReflectionHelpers.setField(ReflectionHelpers.callStaticMethod(FreshApp.class.getClassLoader(),
                "android.support.design.widget.SnackbarManager", "getInstance"), "mCurrentSnackbar", null);
    }

    /**
     * Ends a room test: Up leaves the room whatever is open (Back would only close an open chat,
     * sheet or drawer), the app's leave is sent before the peers leave, then what the app and the
     * media engine still post for this test runs now. A room left open went on posting (its stats
     * every second) into later tests, also while the host was setting one up with no application.
     */
    public static void leave(Activity activity, List<RoomPeer> peers) throws Exception {
        if (activity != null && !activity.isFinishing()) {
            shadowOf(activity).clickMenuItem(android.R.id.home);
        }
        AsyncServer.getDefault().run(() -> { });
        for (RoomPeer peer : peers) {
            peer.close();
        }
        ReflectionHelpers.<ScheduledExecutorService>callStaticMethod(PeerConnectionFactory.class, "signalingThread")
                .submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
