/*
 * Turns a JSON response into a token, a user, a family and a map of user permissions. parseResult
 * reads everything under the "data" object; the user and family objects are filled by JsonUtil,
 * given a local picture path, and their pictures are queued for background download with the new
 * token. Callers then read the parts through the getters.
 */
package com.lanvevo.meijia.model;

import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.JsonUtil;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.file.ResourceUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyCreateResult {

	 protected static final String TAG = FamilyCreateResult.class.getSimpleName();
	private String token;
	private UserInfo user;
	private Map<String, String> userAuthMap;
	private FamilyInfo	family;
	public UserInfo getUser() {
		return user;
	}
	public void setUser(UserInfo user) {
		this.user = user;
	}
	public FamilyInfo getFamily() {
		return family;
	}
	public void setFamily(FamilyInfo family) {
		this.family = family;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public Map<String, String> getUserAuthMap() {
		return userAuthMap;
	}
	public void setUserAuthMap(Map<String, String> userAuthMap) {
		this.userAuthMap = userAuthMap;
	}
	/**
	 * Throws JSONException when "data" or "meijiaToken" is missing. User and family are always
	 * set, left as empty objects when absent or null, while the auth map stays null without
	 * "userAuth".
	 */
	public static FamilyCreateResult parseResult(JSONObject json) throws JSONException, Exception {
		FamilyCreateResult result = new FamilyCreateResult();
		JSONObject dataJson = json.getJSONObject("data");

		String token = dataJson.getString("meijiaToken");
		result.setToken(token);
		Log.d(TAG, "login success.");
		UserInfo user = new UserInfo();
		if (!dataJson.isNull("user")) {
			JsonUtil.setJsonObjData(user, dataJson.getJSONObject("user"), null);
			// The local path is the photo directory, the picture id and a size suffix, e.g.
			// picture "p1" gives the directory followed by "p1_s120", matching the size passed to
			// the download.
			user.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + user.picture + "_" + "s120";
			ResourceUtils.asyncDownloadResource(token, user.picture, Constants.MeijiaFiles.MEIJIA_PHOTO_DIR, "s120", true);
		}
		result.setUser(user);
		FamilyInfo fa = new FamilyInfo();
		if (!dataJson.isNull("family")) {
			JsonUtil.setJsonObjData(fa, dataJson.getJSONObject("family"), null);
			// The family picture uses the larger s700 size for both its path and its download.
			fa.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + fa.picture + "_" + "s700";
			ResourceUtils.asyncDownloadResource(token, fa.picture, Constants.MeijiaFiles.MEIJIA_PHOTO_DIR, "s700", true);
		}
		result.setFamily(fa);
		if (!dataJson.isNull("userAuth")) {
			Map<String, String> authMap = new HashMap<String, String>();
			JSONObject objJson = dataJson.getJSONObject("userAuth");
			Iterator<String> it = objJson.keys();
			String key = "";
			// Every userAuth entry is copied into the map with its value read as a string.
			while (it.hasNext()) {
				key = it.next();
				authMap.put(key, objJson.getString(key));
			}
			result.setUserAuthMap(authMap);
		}
		return result;
	}
	 
	
}
