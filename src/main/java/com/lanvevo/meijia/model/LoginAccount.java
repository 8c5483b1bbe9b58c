/*
 * Wraps a set of account endpoints as static calls that each build form parameters, post them
 * through HttpClientGW to Constants.URL plus a fixed path, and turn the JSON reply into a Result.
 * Every method checks in the same order: a null reply, a status other than "ok", or any exception
 * while reading the reply gives Constants.CODE_SYSTEM_ERROR; an "ok" reply whose data is missing
 * or JSON null gives the server's own "code"; otherwise data is set. Only detail builds a
 * LoginAccount, filling its user and userAuthMap from the reply, while the other calls return a
 * Boolean. The methods share no state besides the constant TAG, so they need no call order.
 */
package com.lanvevo.meijia.model;

import com.lanvevo.commons.decription.Encrypt;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.JsonUtil;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.http.HttpClientGW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 登录用户
 *
 */
public class LoginAccount {
	/**
	 * Log tag shared by every method here; it comes from the class's simple name, so renaming the
	 * class changes the tag.
	 */
	protected static final String TAG = LoginAccount.class.getSimpleName();
	/**
	 * Set only by detail, and only when the reply's data object has a "user" key; otherwise it
	 * stays null.
	 */
	public UserInfo user;
	/**
	 * Keyed by each entry's authType, so a caller looks up one auth record by type instead of
	 * scanning a list; null when the reply has no "userAuthList".
	 */
	public Map<String, UserAuth> userAuthMap;

	/**
	 * 用户登录信息
	 * @param token 登录token
	 */
	public static Result<LoginAccount> detail(String token) {
		Log.d(TAG, "detail login account.");
		// Exactly one of two things is filled in below: data on success, or a code on any failure
		// path.
		Result<LoginAccount> rtn = new Result<LoginAccount>();
		// 1.初始化参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The token is the only parameter; the server decides which account it names.
		params.add(new BasicNameValuePair("token", token));
		// 2.请求接口
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL
				+ "/account/detail");

		// 3.解析请求结果
		if (jsonObject == null) {// 请求失败(无网络连接、接口地址错误等)
			Log.i(TAG, "detail login account.");
			// A null reply covers any transport failure, which is reported the same way as a bad
			// reply.
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);

		} else {
			try {
				// get throws if "status" is absent, which lands in the catch; a non-string status
				// simply fails the equals test.
				if ("ok".equals(jsonObject.get("status"))) {// 请求成功
					// isNull is true both when "data" is missing and when it is JSON null, so both
					// cases take this branch.
					if (jsonObject.isNull("data")) {// 请求成功,但是没有数据返回
						Log.e(TAG, "detail login account ok, but data is null.");
						// getInt throws when "code" is absent, so an "ok" reply with neither data
						// nor code ends as CODE_SYSTEM_ERROR through the catch.
						rtn.setCode(jsonObject.getInt("code"));// 错误码

					} else {// 请求成功,且有数据返回
						// 1.解析data
						JSONObject data = jsonObject.getJSONObject("data");
						// Built fresh on every call; nothing is cached between calls.
						LoginAccount loginAccount = new LoginAccount();

						// 2.解析user
						if (data.has("user")) {
							UserInfo user = new UserInfo();
							// Copies fields from the "user" JSON object onto the new UserInfo; the
							// null third argument is passed through as it stands.
							JsonUtil.setJsonObjData(user,
									data.getJSONObject("user"), null);
							loginAccount.user = user;
						}

						// 3.解析userAuthList
						if (data.has("userAuthList")) {
							// An empty "userAuthList" array still yields an empty, non-null map.
							Map<String, UserAuth> userAuthMap = new HashMap<String, UserAuth>();
							JSONArray userAuthArray = data
									.getJSONArray("userAuthList");
							for (int i = 0; i < userAuthArray.length(); i++) {
								UserAuth userAuth = new UserAuth();
								JsonUtil.setJsonObjData(userAuth,
										userAuthArray.getJSONObject(i), null);
								// Duplicate authType values overwrite: with two entries of the
								// same type, only the later one stays in the map.
								userAuthMap.put(userAuth.authType, userAuth);
							}
							loginAccount.userAuthMap = userAuthMap;
						}

						// Set only after both sections parse; an exception partway through skips
						// this, leaving only the error code.
						rtn.setData(loginAccount);
					}
				} else {// 请求失败
					Log.e(TAG, jsonObject.toString());
					// The whole reply is logged so the server's failure status can be read from
					// the log.
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) {// 解析异常
				Log.e(TAG, "detail login account parse json error.", e);
				// Catching Exception means a field of the wrong JSON type also ends here instead
				// of reaching the caller.
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}

		// Always returns the Result, never throws; callers must check which of data or code was
		// set.
		return rtn;
	}

	/**
	 * 解绑邮箱
	 * @param token 登录Token
	 * @return rtn true:解绑成功 false:解绑失败 null:失败
	 */
	public static Result<Boolean> unbindEmail(String token){
		Result<Boolean> rtn = new Result<Boolean>();
		//初始化参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Same form as detail: one token parameter and nothing else.
		params.add(new BasicNameValuePair("token",token));
		//请求接口
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/account/email/unbind");
		//解析请求结果
		if(jsonObject == null){//请求失败（无网络、接口地址错误等）
			Log.i(TAG,"unbind email.");
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		}else{
			try{
				// Same three-way check as detail; only the data parsing differs.
				if("ok".equals(jsonObject.get("status"))){//请求成功
					if(jsonObject.isNull("data")){//请求成功,但是没有数据返回
						Log.e(TAG,"unbind email ok, but data is null.");
						rtn.setCode(jsonObject.getInt("code"));//错误码
					}else{
						// org.json getBoolean accepts a JSON boolean or the strings
						// "true"/"false"; any other value throws and becomes CODE_SYSTEM_ERROR.
						Boolean data = jsonObject.getBoolean("data");
						rtn.setData(data);
					}
				}else{//请求失败
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			}catch(Exception e){//解析异常
				Log.e(TAG,"unbind email parse json error.", e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		return rtn;
	}
	
	/**
	 * 解绑手机
	 * @param token 登录token
	 * @return rtn true:解绑成功 false:解绑失败 null:失败
	 */
	public static Result<Boolean> unbindMobile(String token){
		Result<Boolean> rtn = new Result<Boolean>();
		//初始化参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Same one-parameter form and parsing as unbindEmail, aimed at the mobile unbind path.
		params.add(new BasicNameValuePair("token",token));
		//请求接口
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/account/mobile/unbind");
		//解析请求结果
		if(jsonObject == null){//请求失败（无网络、接口地址错误等）
			Log.i(TAG,"unbind mobile.");
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		}else{
			try{
				if("ok".equals(jsonObject.get("status"))){//请求成功
					if(jsonObject.isNull("data")){//请求成功,但是数据为空
						Log.e(TAG,"unbind  mobile ok, but data is null.");
						rtn.setCode(jsonObject.getInt("code"));//错误码
					}else{
						// A false value is a reply the server completed, unlike a null Result
						// data, which marks a failed call.
						Boolean data = jsonObject.getBoolean("data");
						rtn.setData(data);
					}
				}else{//请求失败
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			}catch(Exception e){//解析异常
				Log.e(TAG,"unbind mobile parse json error.", e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		return rtn;
	}
	
	
	/**
	 * 发送短信验证码
	 * @param mobile 手机号码
	 */
	public static Result<Boolean> sendVerifyCode(String mobile) {
		// The mobile number is written to the debug log in full.
		Log.d(TAG, "send verify code start.mobile=" + mobile);
		Result<Boolean> rtn = new Result<Boolean>();
		// 1.初始化参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));

		// 2.请求接口
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL
				+ "/account/mobile/send");

		// 3.解析请求结果
		if (jsonObject == null) {// 请求失败(无网络、接口地址错误等)
			Log.i(TAG, "send verify code failed.mobile=" + mobile);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);

		} else {// 有结果返回
			try {
				if ("ok".equals(jsonObject.get("status"))) {// 请求成功
					if (jsonObject.isNull("data")) { // 请求成功,但是数据为空
						// Read once into a local so the logged code and the returned code are the
						// same value.
						int errorcode =  jsonObject.getInt("code");
						Log.e(TAG,
								"send verify code status ok, but data is null."
										+ "mobile=" + mobile + "error code: " + errorcode);
						rtn.setCode(errorcode);

					} else { // 验证码是否发送成功
						// True means the server reports the SMS as sent; no code is kept on the
						// client.
						Boolean data = jsonObject.getBoolean("data");
						rtn.setData(data);
					}
				} else {// 请求失败
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) {// 解析失败
				Log.e(TAG,
						"send verify code json error. mobile=" + mobile, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		return rtn;	
	}
	
	/**
	 * 重新发送激活邮件
	 * 
	 * @param email 邮箱
	 * @return rtn为true时发送成功
	 */
	public static Result<Boolean> resendActivateEmail(String email) {
		Log.d(TAG, "resendActivateEmail start.email=" + email);
		Result<Boolean> rtn = new Result<Boolean>();
		// 1.初始化参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Takes an email, not a token, so it can be called before login.
		params.add(new BasicNameValuePair("email", email));

		// 2.请求接口
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL
				+ "/account/email/activate/resend");

		// 3.解析请求结果
		if (jsonObject == null) {// 请求失败(无网络、接口地址错误等)
			Log.i(TAG, "resendActivateEmail failed.email=" + email);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);

		} else {// 有结果返回
			try {
				if ("ok".equals(jsonObject.get("status"))) {// 请求成功
					if (jsonObject.isNull("data")) { // 请求成功但是没有数据返回
						Log.e(TAG,
								"resendActivateEmail status ok, but data is null."
										+ "email=" + email);
						// The server's code is returned unchanged, so any mapping to a message
						// happens in the caller.
						rtn.setCode(jsonObject.getInt("code"));

					} else { // 激活邮件是否发送成功
						// Same Boolean handling as the other calls, with the flag meaning the
						// activation email went out.
						Boolean data = jsonObject.getBoolean("data");
						rtn.setData(data);
					}
				} else {// 请求失败
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) {// 解析失败
				Log.e(TAG, "resendActivateEmail json error. email=" + email, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}

		return rtn;
	}
	
	/**
	 * 验证手机验证码
	 * @param mobile 手机号码
	 * @param verifyCode 验证码
	 * @param token 登录token
	 */
	public static Result<Boolean> verifyMobile(String mobile, String verifyCode,String token){
		Log.d(TAG, "verify mobile.mobile=" + mobile);
		Result<Boolean> rtn = new Result<Boolean>();
		// 1.初始化参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("code", verifyCode));
		// Mobile, code and token go together, so the server can tie the checked code to the
		// logged-in account.
		params.add(new BasicNameValuePair("token", token));

		// 2.请求接口
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL
				+ "/account/mobile/verify");

		// 3.解析请求结果
		if (jsonObject == null) {// 请求失败(无网络、接口地址错误等)
			Log.i(TAG, "verify mobile failed.mobile=" + mobile);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);

		} else {// 有结果返回
			try {
				if ("ok".equals(jsonObject.get("status"))) {// 请求成功
					if (jsonObject.isNull("data")) { // 请求成功但是没有数据返回
						// The log message calls getInt("code") itself, so a missing code throws
						// here, before setCode runs, and the catch reports CODE_SYSTEM_ERROR.
						Log.e(TAG,
								"send verify code status ok, but data is null."
										+ "mobile=" + mobile + "error code:" + jsonObject.getInt("code"));
						rtn.setCode(jsonObject.getInt("code"));

					} else { // 验证码是否正确
						// True means the code matched; false is a normal answer, not a failure.
						Boolean data = jsonObject.getBoolean("data");
						rtn.setData(data);
					}
				} else {// 请求失败
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) { // 解析失败
				Log.e(TAG,
						"send verify code json error. mobile=" + mobile, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		
		return rtn;
	}
	
	/**
	 * 判断邮箱是否存在
	 * @param email 邮箱
	 * @return rtn为true时表示邮箱存在，否则不存在
	 */
	public static Result<Boolean> checkEmail(String email){
		Log.d(TAG, "check email.email=" + email);
		Result<Boolean> rtn = new Result<Boolean>();
		// 1.初始化参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The email is the only parameter; no token is needed to check it.
		params.add(new BasicNameValuePair("email", email));

		// 2.请求接口
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL
				+ "/account/email/check");

		// 3.解析请求结果
		if (jsonObject == null) {// 请求失败(无网络、接口地址错误等)
			Log.i(TAG, "check email.email=" + email);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);

		} else {// 有结果返回
			try {
				if ("ok".equals(jsonObject.get("status"))) {// 请求成功
					if (jsonObject.isNull("data")) { // 请求成功但是没有数据返回
						Log.e(TAG, "check email status ok, but data is null."
								+ "email=" + email);
						rtn.setCode(jsonObject.getInt("code"));

					} else { // 邮箱是否存在
						// True means the email already exists; a caller can use this before
						// registering.
						Boolean data = jsonObject.getBoolean("data");
						rtn.setData(data);
					}
				} else {// 请求失败
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) { // 解析失败
				Log.e(TAG, "check email json error. email=" + email, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		
		return rtn;
	}
	
	/**
	 * 判断手机是否存在
	 * @param mobile 手机号码
	 * @return rtn为true时表示手机存在，否则不存在
	 */
	public static Result<Boolean> checkMobile(String mobile){
		Log.d(TAG, "check mobile.mobile=" + mobile);
		Result<Boolean> rtn = new Result<Boolean>();
		// 1.初始化参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		
		// 2.请求接口
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL
				+ "/account/mobile/check");
		// 3.解析请求结果
		if (jsonObject == null) {// 请求失败(无网络、接口地址错误等)
			Log.i(TAG, "check mobile.mobile=" + mobile);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);

		} else {// 有结果返回
			try {
				if ("ok".equals(jsonObject.get("status"))) {// 请求成功
					if (jsonObject.isNull("data")) { // 请求成功但是没有数据返回
						// As in verifyMobile, reading "code" inside the log message means a
						// missing code fails here and reaches the catch.
						Log.e(TAG, "check mobile status ok, but data is null."
								+ "mobile=" + mobile +"error:" + jsonObject.getInt("code"));
						rtn.setCode(jsonObject.getInt("code"));

					} else { // 手机是否存在
						// True means the mobile number already exists.
						Boolean data = jsonObject.getBoolean("data");
						rtn.setData(data);
					}
				} else {// 请求失败
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) { // 解析失败
				Log.e(TAG, "check mobile json error. mobile=" + mobile, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		
		return rtn;
	}

	/**
	 * 修改用户密码
	 * @param token 登录token
	 * @param oldPwd 旧密码
	 * @param newPwd 新密码
	 * @return rtn为true时表示修改成功，否则表示修改失败
	 */
	public static Result<Boolean> modifyPwd(String token, String oldPwd,
			String newPwd) {
		Log.d(TAG, "modify password start.");
		Result<Boolean> rtn = new Result<Boolean>();
		// 1.初始化参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		// Both passwords pass through Encrypt.rsaEncrypt before being added, so the plain values
		// are never put into the request parameters; the token is sent as is.
		params.add(new BasicNameValuePair("oldPwd", Encrypt
				.rsaEncrypt(oldPwd)));
		params.add(new BasicNameValuePair("newPwd", Encrypt
				.rsaEncrypt(newPwd)));
		// 2.请求接口
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL
				+ "/user/pwd/modify");

		// 3.解析请求结果
		if (jsonObject == null) {// 请求失败(无网络或接口地址错误等)
			Log.i(TAG, "modify password failed.");
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);

		} else {// 有结果返回
			try {
				if ("ok".equals(jsonObject.get("status"))) {// 请求成功
					if (jsonObject.isNull("data")) { // 请求成功但是没有数据返回
						Log.e(TAG,
								"modify password status ok, but data is null.");
						rtn.setCode(jsonObject.getInt("code"));

					} else { // 修改密码操作是否成功
						// True means the server accepted the old password and stored the new one.
						Boolean data = jsonObject.getBoolean("data");
						rtn.setData(data);
					}
				} else {// 请求失败
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) { // 解析失败
				Log.e(TAG, "modify password json error.", e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		return rtn;
	}
	
	/**
	 * 找回用户密码
	 * @param loginId 登录帐号（邮箱或手机号）
	 * @return rtn为true时表示找回成功，否则表示找回失败
	 */
	public static Result<Boolean> findPwd(String loginId){
		Log.d(TAG, "find password start.loginId=" + loginId);
		Result<Boolean> rtn = new Result<Boolean>();
		//1.初始化参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// loginId may be an email or a mobile number; it is sent as one field and the server
		// decides which.
		params.add(new BasicNameValuePair("loginId",loginId));
		//2.请求接口
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/user/pwd/forgot");
		//3.解析请求结果
		if(jsonObject == null){// 请求失败(无网络或接口地址错误等)
			// Unlike the other methods, a null reply here is logged at error level rather than
			// info.
			Log.e(TAG,"find password failed.loginId=" + loginId);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		}else{
			try{
				if("ok".equals(jsonObject.get("status"))){//请求成功
					if(jsonObject.isNull("data")){//请求成功但是没有数据返回
						Log.e(TAG,"find password status ok, but data is null." + "loginId=" + loginId);
						rtn.setCode(jsonObject.getInt("code"));
					}else{//找回密码是否成功
						// True means the server started password recovery for that loginId.
						Boolean data = jsonObject.getBoolean("data");
						rtn.setData(data);
					}
				}else{//请求失败
					Log.e(TAG,jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			}catch(Exception e){//解析失败
				Log.e(TAG,"find password json error. loginId=" +loginId,e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}
		return rtn;
	}
}
