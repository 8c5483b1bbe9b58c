/*
 * A friend family with a friendship status, plus the static calls that change or list friendships
 * on the server. Each call builds a name-value list ending with the token, posts it to a path
 * under Constants.URL, logs the key ids first, and hands the JSON reply to Result.parse. Simple
 * replies use the shared Result.BOOLEAN or Result.STRING parsers; the list call supplies its own
 * parser that builds one FriendInfo per element. No call keeps state between requests, so they can
 * be made in any order and from any thread that may do network work.
 */
package com.lanvevo.meijia.model;

import com.lanvevo.meijia.activity.family.FamilyFriendWrapper;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.JsonUtil;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.http.HttpClientGW;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 好友家庭, status 见 Constants.FriendStatus (A 确认, W 等待, R 拒绝)
 */
public class FriendInfo extends FamilyInfo {

	private static final long serialVersionUID = 1L;

	protected static final String TAG = FriendInfo.class.getSimpleName();

	public String status;

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 添加好友(或响应好友推荐)
	 * 
	 * @param friendFamilyId 好友家庭id
	 * @param notifyId 推荐通知id, 可为空
	 * @param token
	 */
	public static Result<Boolean> addFriend(String friendFamilyId, String notifyId, String token) {
		Log.d(TAG, "add friend.friendFamilyId=" + friendFamilyId + ",notifyId=" + notifyId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("friendFamilyId", friendFamilyId));
		// A null notifyId is sent as an empty string, so the field is always present in the
		// request.
		params.add(new BasicNameValuePair("notifyId", notifyId == null ? "" : notifyId));
		params.add(new BasicNameValuePair("token", token));
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/friend/add"), Result.BOOLEAN);
	}

	/**
	 * 取消好友
	 */
	public static Result<Boolean> cancelFriend(String friendFamilyId, String token) {
		Log.d(TAG, "cancel friend.friendFamilyId=" + friendFamilyId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("friendFamilyId", friendFamilyId));
		params.add(new BasicNameValuePair("token", token));
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/friend/cancel"), Result.BOOLEAN);
	}

	/**
	 * 我的好友家庭列表
	 */
	public static Result<List<FamilyFriendWrapper>> listMyFamilyFriend(String token) {
		Log.d(TAG, "list my family friend.");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		// The reply JSON is parsed only inside this parser; any exception it throws goes back to
		// Result.parse rather than to the caller.
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/friend/list"),
				new Result.DataParser<List<FamilyFriendWrapper>>() {
					public List<FamilyFriendWrapper> parse(JSONObject json) throws Exception {
						List<FamilyFriendWrapper> friends = new ArrayList<FamilyFriendWrapper>();
						// getJSONArray throws when "data" is missing or not an array. An empty
						// array gives an empty list, and three objects give three wrappers in the
						// server's order.
						JSONArray friendArray = json.getJSONArray("data");
						for (int i = 0; i < friendArray.length(); i++) {
							FriendInfo friend = new FriendInfo();
							// Each element fills a fresh FriendInfo, so no values carry over from
							// one friend to the next.
							JsonUtil.setJsonObjData(friend, friendArray.getJSONObject(i), null);
							friends.add(new FamilyFriendWrapper(friend));
						}
						return friends;
					}
				});
	}

	/**
	 * 邀请好友家庭(邮箱或手机号码), 返回短信或邮件内容
	 */
	public static Result<String> inviteFriend(String inviteName, String inviteMsg, String inviteId, String token) {
		// Only inviteId is logged; the name and message are sent but not written to the log.
		Log.d(TAG, "invite friend.inviteId=" + inviteId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("inviteName", inviteName));
		params.add(new BasicNameValuePair("inviteMsg", inviteMsg));
		params.add(new BasicNameValuePair("inviteId", inviteId));
		params.add(new BasicNameValuePair("token", token));
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/friend/invite"), Result.STRING);
	}

	/**
	 * 接受好友请求
	 */
	public static Result<Boolean> acceptFriend(String notifyId, String token) {
		Log.d(TAG, "accept friend.notifyId=" + notifyId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("notifyId", notifyId));
		params.add(new BasicNameValuePair("token", token));
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/friend/accept"), Result.BOOLEAN);
	}

	/**
	 * 拒绝好友请求
	 */
	public static Result<Boolean> rejectFriend(String notifyId, String token) {
		Log.d(TAG, "reject friend.notifyId=" + notifyId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("notifyId", notifyId));
		params.add(new BasicNameValuePair("token", token));
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/friend/reject"), Result.BOOLEAN);
	}

	/**
	 * 向 ownerFamilyId 家庭推荐好友家庭
	 * 
	 * @param friendFamilyIds 逗号分隔的家庭id
	 */
	public static Result<String> suggestFriend(String friendFamilyIds, String ownerFamilyId, String token) {
		Log.d(TAG, "suggest friend.friendFamilyIds=" + friendFamilyIds + ",ownerFamilyId=" + ownerFamilyId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The ids go as one field, unchanged: "12,34" is posted as a single value, not split into
		// two fields.
		params.add(new BasicNameValuePair("friendFamilyIds", friendFamilyIds));
		params.add(new BasicNameValuePair("ownerFamilyId", ownerFamilyId));
		params.add(new BasicNameValuePair("token", token));
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/friend/suggest"), Result.STRING);
	}
}
