/*
 * Gives screens built on FragmentActivity the same resume reporting to the AIAnalytics
 * application.
 */
package in.appear.client.ui;

import android.support.v4.app.FragmentActivity;

import in.appear.client.analytics.AIAnalytics;

public abstract class BaseFragmentActivity extends FragmentActivity {

    @Override
    public void onResume() {
        super.onResume();

        ((AIAnalytics) getApplication()).applicationResumed();
    }
}
