/*
 * Turns a position into an address by asking the app's own server, not the device geocoder. The
 * "lat,lng" string and token are posted to /location/geocoder, and the reply's "data" object fills
 * a new LocationAddress.
 */
package com.lanvevo.meijia.model;

import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.JsonUtil;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.http.HttpClientGW;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 地址解析, 由服务器代为查询
 */
public class LocationProxy {

	protected static final String TAG = LocationProxy.class.getSimpleName();

	/**
	 * @param location "纬度,经度"
	 */
	public static Result<LocationAddress> geocoder(String location, String token) {
		Log.d(TAG, "geocoder.location=" + location);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sent unchanged, latitude first: latitude 31.2 and longitude 121.5 go as "31.2,121.5".
		params.add(new BasicNameValuePair("location", location));
		params.add(new BasicNameValuePair("token", token));
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/location/geocoder"),
				new Result.DataParser<LocationAddress>() {
					public LocationAddress parse(JSONObject json) throws Exception {
						LocationAddress address = new LocationAddress();
						// A reply without a "data" object makes getJSONObject throw, which
						// Result.parse receives.
						JsonUtil.setJsonObjData(address, json.getJSONObject("data"), null);
						return address;
					}
				});
	}
}
