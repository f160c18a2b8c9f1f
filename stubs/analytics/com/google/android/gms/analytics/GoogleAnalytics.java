/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics, not served here):
 * only what WeatherTV calls. Hands out a Tracker that logs each hit; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /**
     * Context is ignored here, unlike the library.
     */
    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
