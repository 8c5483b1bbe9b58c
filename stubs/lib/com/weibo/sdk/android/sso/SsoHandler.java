/*
 * Plain stand-in for the Sina Weibo SDK's single sign-on, written for this project: sign-in services
 * are not rebuilt. authorize() completes at once with one local identity (a token, its lifetime in
 * seconds and a numeric uid); error and cancel stay with the listener's other methods.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {

	private static final String LOCAL_UID = "1000000001";

	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", "local-weibo-token-" + LOCAL_UID);
		values.putString("expires_in", "7776000");
		values.putString("uid", LOCAL_UID);
		listener.onComplete(values);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
