/*
 * Entry screen that sets up crash reporting and the shared application context, then routes once
 * and closes itself. A VIEW intent with a room path opens that room, and other VIEW intents go to
 * room entry. Otherwise the tutorial is shown until a saved tutorial version of at least 1 exists,
 * and room entry opens after that. Every route calls finish, so this screen does not stay behind
 * the one it starts.
 */
package in.appear.client.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.intro.IntroActivity;
import in.appear.client.ui.roomentry.RoomEntryActivity;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.UserDefaults;

import io.fabric.sdk.android.Fabric;

public class LaunchActivity extends BaseActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting and the application context are set up before routing starts the next
        // screen.
        startCrashlytics();
        initApplicationContext();
        goToActivity();
    }

    private void startCrashlytics() {
        Fabric.with(this, new Crashlytics());
    }

    private void initApplicationContext() {
        ApplicationContext.init(getApplicationContext());
    }

    private void goToActivity() {
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            reactToIntent(intent);
        } else if (userNeedsToSeeTutorial()) {
            goToIntroActivity();
        } else {
            goToRoomEntryActivity();
        }
    }

    private void reactToIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            goToRoomEntryActivity();
        } else {
            String path = uri.getPath();
            // A missing path or a bare "/" carries no room name.
            if (TextUtils.isEmpty(path) || path.equals("/")) {
                goToRoomEntryActivity();

            } else {
                // Path has a leading '/': strip it
                goToRoom(path.substring(1));
            }
        }
    }

    private void goToRoom(final String roomName) {
        Intent intent = new Intent(this, AppearInRoomActivity.class);
        intent.putExtra(IntentConstants.ROOM_NAME, roomName);
        startActivity(intent);
        finish();
    }

    private boolean userNeedsToSeeTutorial() {
        boolean hasSavedVersion = UserDefaults.getVersionOfTutorialSeen() >= 1;
        return !hasSavedVersion;
    }

    private void goToRoomEntryActivity() {
        Intent intent = new Intent(this, RoomEntryActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToIntroActivity() {
        Intent intent = new Intent(this, IntroActivity.class);
        startActivity(intent);
        finish();
    }
}
