// Plain stand-in for the analytics library's entry class: the library is not served here and its
// collection service is not available. It hands out trackers and keeps every hit they send, so a
// test or a run can read them with getInstance(context).getHits().
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    static final String TAG = "Analytics";

    private static GoogleAnalytics instance;

    private final Context context;
    private final Logger logger = new Logger();
    private final List<Map<String, String>> hits = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * One instance per application context, so a fresh application (as in each test) starts with
     * no hits.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new GoogleAnalytics(appContext);
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public void enableAutoActivityReports(Application application) {
        Log.i(TAG, "automatic activity reports requested for " + application.getClass().getName());
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this, context, configResId);
    }

    /**
     * Every hit sent so far, oldest first, each as its tracker sent it.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }

    public synchronized void clearHits() {
        hits.clear();
    }

    synchronized void addHit(Map<String, String> hit) {
        hits.add(hit);
        if (logger.getLogLevel() == Logger.LogLevel.VERBOSE) {
            Log.v(TAG, "hit " + hit);
        }
    }
}
