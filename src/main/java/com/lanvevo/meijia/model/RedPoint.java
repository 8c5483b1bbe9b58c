/*
 * Asks the server for the counts of new feed items and new messages since a given time.
 * showRedPoint posts lastupdate and token to /redpoint/show and passes the reply to Result.parse.
 * Its inline parser copies the reply's data object into a new RedPoint through
 * JsonUtil.setJsonObjData. The keys dynamicCount and msgCount reach the fields through
 * setDynamicCount and setMsgCount.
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
 * 小红点: 新动态数和新消息数
 */
public class RedPoint {

	protected static final String TAG = RedPoint.class.getSimpleName();

	private int dynamicCount;

	private int msgCount;

	/**
	 * @param lastupdate 好友动态的最后更新时间(毫秒)
	 */
	public static Result<RedPoint> showRedPoint(String lastupdate, String token) {
		Log.d(TAG, "show red point.lastupdate=" + lastupdate);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lastupdate", lastupdate));
		params.add(new BasicNameValuePair("token", token));
		return Result.parse(TAG, HttpClientGW.post(params, Constants.URL + "/redpoint/show"),
				new Result.DataParser<RedPoint>() {
					public RedPoint parse(JSONObject json) throws Exception {
						RedPoint redPoint = new RedPoint();
						// Only the data member is copied. A key with no matching setter is
						// skipped, and a count missing from the reply stays 0.
						JsonUtil.setJsonObjData(redPoint, json.getJSONObject("data"), null);
						return redPoint;
					}
				});
	}

	public int getDynamicCount() {
		return dynamicCount;
	}

	public void setDynamicCount(int dynamicCount) {
		this.dynamicCount = dynamicCount;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}
}
