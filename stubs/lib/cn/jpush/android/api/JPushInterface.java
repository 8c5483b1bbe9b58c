/*
 * Plain stand-in for the JPush client, written for this project: push is a service that is not
 * rebuilt. Calls do nothing (an alias callback hears success at once); the action and extra names
 * are those the app's PushReceiver and its manifest entry use, so a push broadcast still reaches it.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_UNREGISTER = "cn.jpush.android.intent.UNREGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void init(Context context) {
	}

	public static void resumePush(Context context) {
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		callback.gotResult(0, alias, tags);
	}
}
