/*
 * Stand-in for Google Analytics v2's EasyTracker (no registry serves it; analytics services are not
 * rebuilt). It keeps the activity starts and stops it is handed, for a run to read.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {
	private static EasyTracker s_instance = null;
	private static Tracker s_tracker = null;

	private final List<Activity> mStartedActivities = new ArrayList<Activity>();
	private final List<Activity> mStoppedActivities = new ArrayList<Activity>();

	public static synchronized EasyTracker getInstance() {
		if (s_instance == null) {
			s_instance = new EasyTracker();
		}
		return s_instance;
	}

	public static synchronized Tracker getTracker() {
		if (s_tracker == null) {
			s_tracker = new Tracker();
		}
		return s_tracker;
	}

	/** Nothing is sent anywhere, so the context is not needed. */
	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
		mStartedActivities.add(activity);
	}

	public void activityStop(Activity activity) {
		mStoppedActivities.add(activity);
	}

	public List<Activity> getStartedActivities() {
		return mStartedActivities;
	}

	public List<Activity> getStoppedActivities() {
		return mStoppedActivities;
	}
}
