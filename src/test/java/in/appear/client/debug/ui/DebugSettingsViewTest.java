/*
 * Checks that the low data mode switch in the profile dialog's debug panel shows the stored debug
 * setting and writes each click back to it, and that the panel shows the build's version name.
 * setUp starts the server process and empties user defaults and debug settings before each test.
 * openProfileDialog builds a new room entry activity on every call, so reopening reads the setting
 * again from storage.
 */
package in.appear.client.debug.ui;

import android.app.Dialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import in.appear.client.BuildConfig;
import in.appear.client.R;
import in.appear.client.Wait;
import in.appear.client.debug.util.DebugSettings;
import in.appear.client.ui.roomentry.RoomEntryActivity;
import in.appear.client.util.UserDefaults;

import replacement.ServerProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsViewTest {
    @Before
    public void setUp() {
        ServerProcess.start();
        // Both stores are emptied so that a setting left by one test cannot change the next.
        UserDefaults.dropAllUserDefaults();
        DebugSettings.get().dropEverything();
    }

    /** The panel sits in the profile dialog of the room entry screen (its button shows once logged in). */
    @Test
    public void lowDataSwitchShowsAndStoresTheSetting() {
        DebugSettings.get().setLowDataModeEnabled(true);
        SwitchCompat lowData = openProfileDialog();
        assertTrue(lowData.isChecked());
        TextView version = (TextView) lowData.getRootView().findViewById(R.id.debug__build_version);
        assertEquals(BuildConfig.VERSION_NAME, version.getText().toString());

        lowData.performClick();
        assertFalse(DebugSettings.get().isLowDataModeEnabled());
        // A new activity and dialog read the setting anew, so this checks that the click was
        // stored and not only drawn on the switch.
        assertFalse(openProfileDialog().isChecked());
        // The click goes to the first dialog's switch again, and must still write through to the
        // stored setting.
        lowData.performClick();
        assertTrue(DebugSettings.get().isLowDataModeEnabled());
    }

    private static SwitchCompat openProfileDialog() {
        RoomEntryActivity activity = Robolectric.buildActivity(RoomEntryActivity.class).setup().get();
        // The dialog shown before the click is kept so that the wait can tell the new dialog from
        // one left over by an earlier call.
        Dialog previous = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.profile_button).performClick();
        Wait.until("profile dialog", () -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return (SwitchCompat) ShadowDialog.getLatestDialog().findViewById(R.id.debug__switch__low_data_mode);
    }
}
