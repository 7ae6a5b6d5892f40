/*
 * Application subclass that hands out one analytics Tracker per TrackerType, built on first
 * request and cached in a map; ATop casts getApplication() to this class to reach it.
 */
package jp.co.BriviRia.android.app.quick;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Analytics:SampleApp
 *
 */
public class AnalyticsSampleApp extends Application {

  public static int counter = 0;

  HashMap<TrackerType, Tracker> trackers = new HashMap<>();

  public synchronized Tracker getTracker(TrackerType trackerId) {
    // A tracker is built only on a cache miss, and since the method is synchronized, two first
    // calls for one type cannot both build it.
    if (!trackers.containsKey(trackerId)) {

      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
      Tracker t = null;
      if (trackerId == TrackerType.APP_TRACKER) {
    	  t = analytics.newTracker("UA-00000000-0");
      } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
          t = analytics.newTracker(R.xml.global_tracker);
      } else {
          t = analytics.newTracker(R.xml.ecommerce_tracker);
      }

    	t.enableAdvertisingIdCollection(true);
    	trackers.put(trackerId, t);

    }
    return trackers.get(trackerId);
  }
}
