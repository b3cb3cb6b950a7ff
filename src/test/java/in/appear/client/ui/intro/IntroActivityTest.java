/*
 * Checks the intro tutorial on a device with no stored defaults. Its pager must use the parallax
 * transformer and hold three pages, and each Next click moves one page on. The Next click on the
 * last page records the latest tutorial version as seen, finishes the screen and starts room
 * entry.
 */
package in.appear.client.ui.intro;

import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import in.appear.client.R;
import in.appear.client.ui.roomentry.RoomEntryActivity;
import in.appear.client.ui.util.ParallaxPageTransformer;
import in.appear.client.util.UserDefaults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Before
    public void forgetEverything() {
        // Cleared before each test, so the seen tutorial version read at the end can only come
        // from this run's final Next click.
        UserDefaults.dropAllUserDefaults();
    }

    @Test
    public void nextPagesThroughThreePagesThenOpensRoomEntry() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.intro__view_pager);
        // The pager offers no getter for its transformer, so the private field is read by
        // reflection.
        assertTrue(ReflectionHelpers.getField(pager, "mPageTransformer") instanceof ParallaxPageTransformer);
        assertEquals(3, pager.getAdapter().getCount());

        // Clicks one and two land on pages 1 and 2 without finishing; the third click, below, is
        // made on the last page.
        for (int page = 1; page < 3; page++) {
            activity.findViewById(R.id.intro__btn_next).performClick();
            assertEquals(page, pager.getCurrentItem());
            assertFalse(activity.isFinishing());
        }
        activity.findViewById(R.id.intro__btn_next).performClick();

        assertEquals(IntroActivity.LATEST_TUTORIAL_VERSION, UserDefaults.getVersionOfTutorialSeen());
        assertTrue(activity.isFinishing());
        assertEquals(RoomEntryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
