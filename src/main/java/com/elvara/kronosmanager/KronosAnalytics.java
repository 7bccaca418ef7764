/*
 * Application subclass that keeps one analytics Tracker per TrackerName for the whole process,
 * building it on first request from Constants.ga_tracker_id and then reusing it.
 */
package com.elvara.kronosmanager;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.elvara.kronosmanager.helper.Constants;

import java.util.HashMap;

/**
 * The application: hands the screens one analytics Tracker per kind, made on first use.
 */
public class KronosAnalytics extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * The method is synchronized so two first calls running at the same time cannot both create a
     * tracker; both callers get the same instance.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(Constants.ga_tracker_id));
        }
        return mTrackers.get(trackerId);
    }
}
