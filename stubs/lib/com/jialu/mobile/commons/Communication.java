/*
 * Replacement for the maker's config and notes client (com.jialu.mobile.commons), written for this
 * project. It fetches GET <baseUrl>/config, an object {"configs":{name:{"content":..}},
 * "notes":{key:{"title","content","link"}}}, and keeps the last answer in memory, also when a
 * fetch fails.
 */
package com.jialu.mobile.commons;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Communication {

	private static final String TAG = "Communication";
	private static final int TIMEOUT = 3000;

	private final boolean mTest;
	private final String mBaseUrl;
	private volatile JSONObject mData;
	private volatile boolean mPulled;

	public Communication(Context context, boolean test, String baseUrl) {
		mTest = test;
		mBaseUrl = baseUrl;
	}

	/** Fetches the config once per run; the caller waits at most a few seconds. */
	public void pull() {
		if (!mPulled) {
			fetch();
		}
	}

	/** Fetches the config again. */
	public void forcePull() {
		fetch();
	}

	/** The configs entry under name, an object with "content", or null. */
	public JSONObject getConfig(String name) {
		return entry("configs", name);
	}

	JSONObject getNote(String key) {
		return entry("notes", key);
	}

	private JSONObject entry(String part, String name) {
		JSONObject data = mData;
		JSONObject items = data == null ? null : data.optJSONObject(part);
		return items == null ? null : items.optJSONObject(name);
	}

	private void fetch() {
		// The request runs on its own thread, since the caller may be the main thread, and the
		// caller waits for it.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				load();
			}
		});
		thread.start();
		try {
			thread.join(2 * TIMEOUT + 1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void load() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mBaseUrl + "/config").openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "config answered " + connection.getResponseCode());
				return;
			}
			StringBuilder body = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				body.append(line).append('\n');
			}
			reader.close();
			mData = new JSONObject(body.toString());
			mPulled = true;
			if (mTest) {
				Log.d(TAG, "config: " + body);
			}
		} catch (IOException e) {
			Log.w(TAG, "config fetch failed, keeping the stored one: " + e);
		} catch (JSONException e) {
			Log.w(TAG, "config unreadable, keeping the stored one: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
