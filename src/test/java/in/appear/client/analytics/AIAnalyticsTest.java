package in.appear.client.analytics;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import in.appear.client.BuildConfig;
import in.appear.client.FreshApp;
import in.appear.client.R;
import in.appear.client.Wait;
import in.appear.client.ui.LaunchActivity;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.roomentry.RoomEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AIAnalyticsTest {
    private AIAnalytics app;

    @Before
    public void setUp() {
        FreshApp.reset();
        app = (AIAnalytics) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startThenBackgroundAndForeground() {
        assertLast(1, "App state", "App started", "");

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Map<String, String> background = assertLast(2, "App state", "App entered background", "");
        // Build properties ride on every hit after start, with the tracker's anonymized IP.
        assertEquals(BuildConfig.GIT_SHA, background.get("Build SHA"));
        assertEquals(BuildConfig.BUILD_TIME, background.get("Build Time"));
        assertEquals("true", background.get("anonymizeIp"));

        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertLast(3, "App state", "App became active", "");
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(3, hits().size());
    }

    /** Needs a peer in a room to start from the app, so it starts from AIAnalytics. */
    @Test
    public void countsMinutesOfAConversationUntilLeft() {
        app.sendInAConversation();
        app.sendInAConversation();
        assertLast(2, "Room", "In a conversation", "");
        idle(Duration.ofSeconds(59));
        assertEquals(2, hits().size());
        idle(Duration.ofSeconds(1));
        assertLast(3, "Room", "Minute elapsed", "");
        idle(Duration.ofMinutes(1));
        assertLast(4, "Room", "Minute elapsed", "");

        app.sendLeftRoom();
        assertLast(5, "Room", "Left conversation", "");
        idle(Duration.ofMinutes(3));
        assertEquals(5, hits().size());
    }

    @Test
    public void faqButton() {
        RoomEntryActivity activity = Robolectric.buildActivity(RoomEntryActivity.class).setup().get();
        GoogleAnalytics.getInstance(app).clearHits();
        activity.findViewById(R.id.room_entry__faq_button).performClick();
        assertLast(1, "FAQ", "FAQ Button Clicked", "");
    }

    @Test
    public void roomScreenJoinTogglesChatAndLeave() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppearInRoomActivity activity = Robolectric.buildActivity(AppearInRoomActivity.class,
                new Intent().putExtra("roomName", "analytics")).setup().get();
        Wait.until("room joined", () -> hits().size() > 0
                && "Joined room".equals(hits().get(hits().size() - 1).get("action")));
        assertLast(hits().size(), "Room", "Joined room", "/analytics");
        GoogleAnalytics.getInstance(app).clearHits();

        activity.findViewById(R.id.in_room__btn_camera).performClick();
        assertLast(1, "Room", "Toggled camera", "Disabled");
        activity.findViewById(R.id.in_room__btn_mute).performClick();
        assertLast(2, "Room", "Toggled microphone", "Disabled");
        activity.findViewById(R.id.in_room__btn_mute).performClick();
        assertLast(3, "Room", "Toggled microphone", "Enabled");

        EditText input = (EditText) activity.findViewById(R.id.room__message_input);
        input.setText("hello");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertLast(4, "Chat", "Message sent", "");

        activity.onBackPressed();
        assertLast(5, "Room", "Left conversation", "");
    }

    private List<Map<String, String>> hits() {
        return GoogleAnalytics.getInstance(app).getHits();
    }

    private Map<String, String> assertLast(int count, String category, String action, String label) {
        List<Map<String, String>> hits = hits();
        assertEquals(hits.toString(), count, hits.size());
        Map<String, String> hit = hits.get(count - 1);
        assertEquals(category, hit.get("category"));
        assertEquals(action, hit.get("action"));
        assertEquals(label, hit.get("label"));
        return hit;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
