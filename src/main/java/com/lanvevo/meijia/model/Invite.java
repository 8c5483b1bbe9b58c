/*
 * An invitation a family member has not yet confirmed, with the two calls used to send it again.
 * resend asks the server for the invite's details by member userId and fills a new Invite from the
 * reply's "data" object; confirmResend then posts the chosen address and message and returns the
 * text to send. The fields are private and only reached through their getter and setter pairs.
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
 * 未确认的家庭成员邀请
 */
public class Invite {

	protected static final String TAG = Invite.class.getSimpleName();

	private String id;

	private String inviteUserId;

	private String email;

	private String mobile;

	private String message;

	/**
	 * 查询成员 userId 的邀请信息, 以便重新发送
	 */
	public static Result<Invite> resend(String token, String userId) {
		Log.d(TAG, "invite detail.userId=" + userId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("userId", userId));
		// The token goes first here, unlike the friend calls, which put it last.
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/user/member/invite/detail"),
				new Result.DataParser<Invite>() {
					public Invite parse(JSONObject json) throws Exception {
						Invite invite = new Invite();
						// getJSONObject throws when "data" is missing or not an object, and that
						// exception is left for Result.parse to handle.
						JsonUtil.setJsonObjData(invite, json.getJSONObject("data"), null);
						return invite;
					}
				});
	}

	/**
	 * 重新发送邀请, 返回短信内容
	 * 
	 * @param invUserId 被邀请成员id
	 * @param id 邀请id
	 * @param inviteId 邮箱或手机号码
	 * @param inviteMsg 邀请留言
	 */
	public static Result<String> confirmResend(String token, String invUserId, String id, String inviteId, String inviteMsg) {
		// The message text is sent but not logged.
		Log.d(TAG, "invite resend.invUserId=" + invUserId + ",id=" + id + ",inviteId=" + inviteId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("invUserId", invUserId));
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("inviteId", inviteId));
		params.add(new BasicNameValuePair("inviteMsg", inviteMsg));
		// Every argument is sent exactly as given; none is replaced when null.
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/user/member/invite/resend"), Result.STRING);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInviteUserId() {
		return inviteUserId;
	}

	public void setInviteUserId(String inviteUserId) {
		this.inviteUserId = inviteUserId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
