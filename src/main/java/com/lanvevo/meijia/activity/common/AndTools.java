package com.lanvevo.meijia.activity.common;

import android.os.Build;

/**
 * Small helpers about the device the app runs on.
 */
public class AndTools {

	/**
	 * True when the device runs the given API level or a later one.
	 */
	public static boolean isCompatibleApiLevel(int level) {
		return Build.VERSION.SDK_INT >= level;
	}
}
