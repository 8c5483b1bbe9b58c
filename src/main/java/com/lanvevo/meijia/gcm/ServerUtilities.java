/*
 * Tells the server to add or drop this device's GCM registration id. Both public calls share one
 * post that sends regId and token as form fields to a path under Constants.URL, logging the path
 * first. They return true only when the reply is a JSON object whose status equals RESPONSE_OK and
 * whose data field is present and not null.
 */
package com.lanvevo.meijia.gcm;

import android.content.Context;

import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.http.HttpClientGW;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 向服务器登记(注销)本设备的 GCM 注册id
 */
public final class ServerUtilities {

	private static final String TAG = ServerUtilities.class.getSimpleName();

	public static boolean register(Context context, String regId, String token) {
		return post("/device/register", regId, token);
	}

	public static boolean unregister(Context context, String regId, String token) {
		return post("/device/unregister", regId, token);
	}

	private static boolean post(String path, String regId, String token) {
		Log.d(TAG, path + ", regId=" + regId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regId", regId));
		params.add(new BasicNameValuePair("token", token));
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + path);
		// All three checks must pass: an OK status with a null or missing data field still returns
		// false, as does no reply at all.
		return jsonObject != null && Constants.RESPONSE_OK.equals(jsonObject.opt(Constants.RESPONSE_STATUS_NAME))
				&& !jsonObject.isNull(Constants.RESPONSE_DATA_NAME);
	}
}
