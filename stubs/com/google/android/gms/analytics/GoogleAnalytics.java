/*
 * Stand-in for the analytics service's entry point: only the members the app calls. Trackers
 * log their hits instead of sending them; a tracker made from an XML config takes its id from
 * the config's ga_trackingId.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    /**
     * Unlike the library's logger, setLogLevel here changes nothing and only logs the level.
     */
    private final Logger logger = level -> Log.v("GoogleAnalytics", "log level " + level);

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        // The library keeps one process-wide instance; this stub replaces it whenever the
        // application context changes, as it does between Robolectric tests.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser xml = context.getResources().getXml(configResId)) {
            boolean inId = false;
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG) {
                    inId = "ga_trackingId".equals(xml.getAttributeValue(null, "name"));
                } else if (e == XmlPullParser.TEXT && inId) {
                    trackingId = xml.getText().trim();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable tracker config " + configResId, e);
        }
        return new Tracker(trackingId);
    }
}
