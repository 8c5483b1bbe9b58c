/*
 * A notification from the server, plus calls to page through them and mark one as read.
 * listNotification posts the paging fields and token, then builds one page: each element of
 * data.notifyList fills a new Notification, wrapped in a NotificationWrapper for display, and
 * data.hasMore tells whether another page follows. Fields are public and filled through the
 * setters.
 */
package com.lanvevo.meijia.model;

import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.JsonUtil;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.http.HttpClientGW;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知消息, type 见 Constants.NotifyType
 */
public class Notification {

	protected static final String TAG = Notification.class.getSimpleName();

	public String id;

	public String type;

	/**
	 * 活动通知为活动id, 好友通知为对方家庭id, 好友推荐为被推荐的家庭id
	 */
	public String refId;

	/**
	 * 引起通知的家庭
	 */
	public String familyId;

	public String name;

	public String avatar;

	public String content;

	/**
	 * "0" 未读, "1" 已读, "2" 已处理
	 */
	public String status;

	public Date createTime;

	/**
	 * 查询通知列表
	 * 
	 * @param flag 0 最新, 1 早于 ckpt
	 * @param ckpt 通知的创建时间(毫秒), 为空表示没有
	 * @param notifyCategory 见 Constants.NotifyCategory, 为空表示全部
	 */
	public static Result<NotificationListResult> listNotification(int flag, String ckpt, int pageSize,
			String notifyCategory, String token) {
		Log.d(TAG, "list notification.flag=" + flag + ",ckpt=" + ckpt + ",notifyCategory=" + notifyCategory);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("flag", String.valueOf(flag)));
		// A null or empty ckpt is sent as "0", so the server always receives a number.
		params.add(new BasicNameValuePair("ckpt", StringUtils.isEmpty(ckpt) ? "0" : ckpt));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		// A null category is sent as an empty string, so the field is always present.
		params.add(new BasicNameValuePair("notifyCategory", notifyCategory == null ? "" : notifyCategory));
		params.add(new BasicNameValuePair("token", token));
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/notification/list"),
				new Result.DataParser<NotificationListResult>() {
					public NotificationListResult parse(JSONObject json) throws Exception {
						JSONObject data = json.getJSONObject("data");
						NotificationListResult listResult = new NotificationListResult();
						// getJSONArray throws when notifyList is missing, which fails the whole
						// page rather than returning a partial one.
						JSONArray notifyArray = data.getJSONArray("notifyList");
						for (int i = 0; i < notifyArray.length(); i++) {
							Notification notification = new Notification();
							JsonUtil.setJsonObjData(notification, notifyArray.getJSONObject(i), null);
							// Wrapped here so the page can go straight into a droid4me list
							// adapter, in the order the server sent.
							listResult.getNotifyList().add(new NotificationWrapper(notification));
						}
						// optBoolean gives false when hasMore is missing or not a boolean, so a
						// short reply reads as the last page.
						listResult.setHasMore(data.optBoolean("hasMore"));
						return listResult;
					}
				});
	}

	/**
	 * 通知标记为已读
	 */
	public static Result<Boolean> readNotification(String notifyId, String token) {
		Log.d(TAG, "read notification.notifyId=" + notifyId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("notifyId", notifyId));
		params.add(new BasicNameValuePair("token", token));
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/notification/read"), Result.BOOLEAN);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
