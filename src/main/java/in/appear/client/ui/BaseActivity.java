/*
 * Base for the app's activities: each resume is reported to the application object through
 * AIAnalytics, and subclasses get a one-call runtime permission check.
 */
package in.appear.client.ui;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import in.appear.client.analytics.AIAnalytics;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onResume() {
        // The cast requires the Application class to implement AIAnalytics; otherwise it throws
        // ClassCastException.
        super.onResume();

        ((AIAnalytics) getApplication()).applicationResumed();
    }

    public boolean isPermissionGranted(final String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
}
