/*
 * Plain stand-in for the Tencent QQ SDK, written for this project: sign-in services are not rebuilt.
 * login() completes at once with one local identity (a token, its lifetime in seconds and an openid);
 * error and cancel stay with the listener's other methods. request("user/get_simple_userinfo", ..)
 * answers the local user's nickname with empty picture addresses.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private static final String LOCAL_OPENID = "0000000000000000000000000000000A";

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		try {
			JSONObject response = new JSONObject();
			response.put("access_token", "local-qq-token-" + LOCAL_OPENID);
			response.put("expires_in", "7776000");
			response.put("openid", LOCAL_OPENID);
			listener.onComplete(response);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage()));
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public JSONObject request(String graphPath, Bundle params, String httpMethod) {
		JSONObject response = new JSONObject();
		try {
			if ("user/get_simple_userinfo".equals(graphPath)) {
				response.put("nickname", "QQ用户");
				response.put("figureurl_2", "");
				response.put("figureurl_qq_1", "");
			}
		} catch (JSONException e) {
			Log.e("Tencent", "", e);
		}
		return response;
	}
}
