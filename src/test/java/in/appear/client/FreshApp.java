package in.appear.client;

import org.robolectric.util.ReflectionHelpers;
import org.webrtc.VideoCapturer;

import in.appear.client.backend.AppearInBackend;
import in.appear.client.eventbus.EventBus;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.UserDefaults;
import replacement.ServerProcess;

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
    }
}
