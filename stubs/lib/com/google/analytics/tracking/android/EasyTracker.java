/*
 * Plain stand-in for Google Analytics' EasyTracker, written for this project: analytics is a service
 * that is not rebuilt, so every call does nothing. getTracker() never returns null.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	/** The app keeps the result in a variable of this type, so the tracker is this same object. */
	public static EasyTracker getTracker() {
		return INSTANCE;
	}

	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void sendException(String description, boolean fatal) {
	}
}
