/*
 * Stand-in for the analytics service's tracker: only the members the app calls. It keeps the
 * screen name it is given and logs each hit it is sent with that name, under the tag "Tracker".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /**
     * Only the hit's &t value is used, whereas the library sends every field of the map.
     */
    public void send(Map<String, String> hit) {
        Log.i(TAG, trackingId + " " + hit.get("&t") + " (ad id " + advertisingIdCollection + "): "
                + screenName);
    }
}
