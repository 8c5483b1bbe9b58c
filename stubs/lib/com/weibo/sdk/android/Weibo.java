/*
 * Plain stand-in for the Sina Weibo SDK, written for this project: sign-in services are not rebuilt.
 * The app key and redirect address are not used by the local sign-in.
 */
package com.weibo.sdk.android;

public class Weibo {

	private Weibo() {
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return new Weibo();
	}
}
