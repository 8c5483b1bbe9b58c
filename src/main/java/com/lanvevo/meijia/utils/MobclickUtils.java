/*
 * Pairs MobclickAgent's page start with its resume call, and its page end with its pause call. One
 * call per lifecycle step reports both the page and the session.
 */
package com.lanvevo.meijia.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * 页面统计
 */
public class MobclickUtils {

	public static void onResumePage(String pageName, Context context) {
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(context);
	}

	public static void onPausePage(String pageName, Context context) {
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(context);
	}
}
