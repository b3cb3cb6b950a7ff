// Plain stand-in for the crash reporting kit: the kit is not served here and its reporting service
// is not available. It only logs. As the callers expect, setting the user before the kit was
// started through Fabric.with throws IllegalStateException.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "CrashReports";

    private static volatile boolean started;

    @Override
    protected void onStart(Context context) {
        started = true;
    }

    public static void setUserIdentifier(String userId) {
        if (!started) {
            throw new IllegalStateException("crash reporting is not started");
        }
        Log.i(TAG, "user identifier: " + userId);
    }
}
