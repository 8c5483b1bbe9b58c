/*
 * Plain stand-in for Google Analytics' logger, written for this project: writes to android.util.Log.
 */
package com.google.analytics.tracking.android;

public class Log {

	public static void i(String message) {
		android.util.Log.i("GAV2", message);
	}
}
