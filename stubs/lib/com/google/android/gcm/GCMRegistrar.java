/*
 * Plain stand-in for the GCM client's registrar, written for this project: push is a service that is
 * not rebuilt, so the device is never registered.
 */
package com.google.android.gcm;

import android.content.Context;

public class GCMRegistrar {

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
	}

	public static boolean isRegisteredOnServer(Context context) {
		return false;
	}
}
