/*
 * Checks which screen the launcher activity opens, judged by the stored tutorial version and the
 * incoming intent's link. Each launch builds the activity, checks that it finished itself and
 * reads the next intent it started. The stored defaults are wiped before the test, so the first
 * launch sees a user who has never seen the tutorial.
 */
package in.appear.client.ui;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.intro.IntroActivity;
import in.appear.client.ui.roomentry.RoomEntryActivity;
import in.appear.client.util.UserDefaults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Before
    public void forgetEverything() {
        // The first launch below depends on this: with no stored tutorial version, it must go to
        // the intro.
        UserDefaults.dropAllUserDefaults();
    }

    @Test
    public void routesByTutorialStateAndLink() {
        assertEquals(IntroActivity.class.getName(), launch(new Intent()).getComponent().getClassName());

        // From here on, the tutorial counts as seen at its latest version, so the launches that
        // follow skip the intro.
        UserDefaults.setHasSeenTutorial(IntroActivity.LATEST_TUTORIAL_VERSION);
        assertEquals(RoomEntryActivity.class.getName(), launch(new Intent()).getComponent().getClassName());

        // A view link with a one-segment path passes that segment to the room screen as the room
        // name: /myroom gives myroom.
        Intent room = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meetingroom.example/myroom")));
        assertEquals(AppearInRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("myroom", room.getStringExtra(IntentConstants.ROOM_NAME));

        // A link with an empty path, and a view intent with no data at all, both fall back to room
        // entry instead of a room.
        assertEquals(RoomEntryActivity.class.getName(),
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meetingroom.example/"))).getComponent().getClassName());
        assertEquals(RoomEntryActivity.class.getName(),
                launch(new Intent(Intent.ACTION_VIEW)).getComponent().getClassName());
    }

    /** Launches, checks that the launcher finished itself and returns the screen it started. */
    private static Intent launch(Intent intent) {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }
}
