// Plain stand-in for the analytics library's tracker: the library is not served here and its
// collection service is not available. Hits are handed to GoogleAnalytics, which keeps them.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final int configResId;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> properties = new LinkedHashMap<>();
    private boolean anonymizeIp;

    Tracker(GoogleAnalytics analytics, Context context, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
        readSettings(context, configResId);
        Log.i(GoogleAnalytics.TAG, "tracker " + settings.get("ga_trackingId") + " from resource 0x"
                + Integer.toHexString(configResId));
    }

    public synchronized void setAnonymizeIp(boolean anonymizeIp) {
        this.anonymizeIp = anonymizeIp;
    }

    /**
     * Sends nothing itself: the value is added to every later hit from this tracker.
     */
    public synchronized void set(String name, String value) {
        properties.put(name, value);
    }

    /**
     * The kept hit holds the values given to set() so far, anonymizeIp when it is on, then the
     * hit's own fields.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> kept = new LinkedHashMap<>();
        synchronized (this) {
            kept.putAll(properties);
            if (anonymizeIp) {
                kept.put("anonymizeIp", "true");
            }
        }
        kept.putAll(hit);
        analytics.addHit(Collections.unmodifiableMap(kept));
    }

    /**
     * The entries of the tracker's xml resource (ga_trackingId and the like), empty when it
     * could not be read.
     */
    public Map<String, String> getSettings() {
        return Collections.unmodifiableMap(settings);
    }

    private void readSettings(Context context, int resId) {
        try (XmlResourceParser parser = context.getResources().getXml(resId)) {
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getAttributeValue(null, "name");
                } else if (event == XmlPullParser.TEXT && name != null) {
                    settings.put(name, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    name = null;
                }
            }
        } catch (Exception e) {
            Log.w(GoogleAnalytics.TAG, "could not read tracker resource 0x"
                    + Integer.toHexString(configResId) + ": " + e);
        }
    }
}
