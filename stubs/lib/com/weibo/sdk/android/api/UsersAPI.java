/*
 * Plain stand-in for the Sina Weibo SDK's users API, written for this project: sign-in services are
 * not rebuilt. show() answers at once with the local user's profile: id, screen_name and an empty
 * avatar_large.
 */
package com.weibo.sdk.android.api;

import android.util.Log;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
	}

	public void show(long uid, RequestListener listener) {
		try {
			JSONObject user = new JSONObject();
			user.put("id", uid);
			user.put("screen_name", "微博用户");
			user.put("avatar_large", "");
			listener.onComplete(user.toString());
		} catch (JSONException e) {
			Log.e("UsersAPI", "", e);
		}
	}
}
