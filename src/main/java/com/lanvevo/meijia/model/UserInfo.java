/*
 * Holds one user's profile in public fields and gathers the user-related server calls as static
 * methods. Each call builds name/value pairs, or a multipart body when a picture file is attached,
 * and sends them through HttpClientGW to Constants.URL plus a path. It then turns the JSON reply
 * into a Result that holds either data or an error code. Some methods do that mapping inline, and
 * others pass the reply and a DataParser to Result.parse. Methods that return a single user also
 * fill picPath and start a picture download into the photo directory.
 */
package com.lanvevo.meijia.model;

import com.lanvevo.commons.decription.Encrypt;
import com.lanvevo.meijia.activity.family.FamilyMembersWrapper;
import com.lanvevo.meijia.storage.Table;
import com.lanvevo.meijia.storage.UserField;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.JsonUtil;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.file.ResourceUtils;
import com.lanvevo.meijia.utils.http.HttpClientGW;
import com.lanvevo.meijia.utils.http.NameFilePair;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户基本信息
 */
public class UserInfo {

	/**
	 * Log tag for every message here; it is also passed to Result.parse.
	 */
	protected static final String TAG = UserInfo.class.getSimpleName();
	
	/**
	 * Shared storage table descriptor named "userinfo", built from every UserField value with
	 * UserField.modifytime as the third argument.
	 */
	public static final Table table = new Table("userinfo", UserField.values(), UserField.modifytime);

	public String id;
	
	public String name;
	
	public String nickName; //昵称
	
	public String familyId;
	
	/**
	 * Picture key from the server; detail and both modify methods use it to build picPath and to
	 * request the download.
	 */
	public String picture;
	
	/**
	 * Set after JSON mapping as photo dir + picture + "_s120", e.g. picture "p1" gives
	 * MEIJIA_PHOTO_DIR + "p1_s120".
	 */
	public String picPath; //头像路径
	
	public String loginId;
	
	public String mobile;
	
	/**
	 * Held as a Date here, while both modify methods take the birthday as a String.
	 */
	public Date birthday;
	
	public String email;
	
	public String familyRole;
	
	public String status; 

	/**
	 * 邮箱状态: "1" 未绑定, "2" 未验证, "3" 已验证
	 */
	public String emailStatus;

	/**
	 * 是否设置过密码, "y" 为已设置
	 */
	public String hasPwd;
	
	
	/**
	 * 登录
	 * 
	 * @param loginId 登录ID
	 * @param password 登录密码
	 * @param clientId 终端id
	 */
	public static Result<FamilyCreateResult> login(String loginId, String password, String clientId) {
		Log.d(TAG, "login start.loginId=" + loginId + ",clientId=" + clientId);
		Result<FamilyCreateResult> rtn = new Result<FamilyCreateResult>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		BasicNameValuePair loginIdPair = new BasicNameValuePair("loginId", loginId);
		// Only the password goes through Encrypt.rsaEncrypt; loginId and clientId are sent as
		// given.
		BasicNameValuePair passwordPair = new BasicNameValuePair("password", Encrypt.rsaEncrypt(password));
		BasicNameValuePair clientIdPair = new BasicNameValuePair("clientId", clientId);

		// url request
		params.add(loginIdPair);
		params.add(passwordPair);
		params.add(clientIdPair);
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/user/login");

		// No reply: the Result gets CODE_SYSTEM_ERROR and no data.
		if (jsonObject == null) {
			Log.i(TAG, "login fail,loginId=" + loginId);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		} else {
			try {
				// If the "status" key is missing, get throws JSONException, which the catch below
				// maps to CODE_SYSTEM_ERROR.
				if ("ok".equals(jsonObject.get("status"))) {
					if (jsonObject.isNull("data")) {
						Log.e(TAG, "login status ok, but data is null.loginId=" + loginId);
						// "ok" with null or missing data copies the server's "code"; if "code" is
						// also absent, getInt throws and the result falls to CODE_SYSTEM_ERROR.
						rtn.setCode(jsonObject.getInt("code"));
					} else {
						// parseResult receives the whole reply, not just the data object.
						rtn.setData(FamilyCreateResult.parseResult(jsonObject));
					}
				} else {
					// Any other status is logged raw and mapped to CODE_SYSTEM_ERROR, so the
					// server's own code is not kept.
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) {
				Log.e(TAG, "login parse json error. loginId=" + loginId, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}

		return rtn;
	
	}
	
	
	
	/**
	 * 家庭成员详情
	 * @param token
	 * @param userId
	 */
	public static Result<UserInfo> detail(String token,String userId) {
		Log.d(TAG, "detail user.token=" + token + ",userId=" + userId);
		Result<UserInfo> rtn = new Result<UserInfo>();
		// A GET request: id and token are concatenated straight into the query string.
		JSONObject jsonObject = HttpClientGW.get(Constants.URL + "/user/detail?id="+userId+"&token="+token);

		if (jsonObject == null) {
			Log.i(TAG, "detail user.token=" + token);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		} else {
			try {
				if ("ok".equals(jsonObject.get("status"))) {
					if (jsonObject.isNull("data")) {
						Log.e(TAG, "detail user ok, but data is null.token=" + token);
						rtn.setCode(jsonObject.getInt("code"));
					} else {
						JSONObject data = jsonObject.getJSONObject("data");
						// JsonUtil copies the data object's values onto the fresh UserInfo.
						UserInfo user = new UserInfo();
						JsonUtil.setJsonObjData(user, data, null);
                        // picPath and the download below must use the same directory and "s120"
                        // suffix, or picPath will point at a file that was never fetched.
                        user.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + user.picture + "_" + "s120";
                        ResourceUtils.asyncDownloadResource(token, user.picture, Constants.MeijiaFiles.MEIJIA_PHOTO_DIR,
								"s120", true);
						rtn.setData(user);
					}
				} else {
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) {
				Log.e(TAG, "detail user parse json error. token=" + token, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}

		return rtn;
	}
	/**
	 * 修改个人信息
	 * 
	 * @param name 姓名
	 * @param nickName 昵称
	 * @param mobile 手机号码
	 * @param birthday 生日
	 * @param familyRole 家庭角色 
	 * @param userPic 头像
	 * @param token
	 * @param userId
	 */
	public static Result<UserInfo> modify(String name,String nickName,String mobile, String birthday, 
			String familyRole, File userPic, String token, String userId) {
		Log.d(TAG, "modify user.name=" + name + "nickName="+nickName +",mobile=" + mobile +",birthday="+birthday+",familyRole="+familyRole+",token=" + token + ",userId=" + userId);
		Result<UserInfo> rtn = new Result<UserInfo>();
		List<NameValuePair> textList = new ArrayList<NameValuePair>();
		textList.add(new BasicNameValuePair("token", token));
		// name, nickName and birthday are added only when non-empty, but mobile, role and id below
		// are always added, even when empty or null.
		if (!StringUtils.isEmpty(name)) {
			textList.add(new BasicNameValuePair("name", name));
		}
		if (!StringUtils.isEmpty(nickName)) {
			textList.add(new BasicNameValuePair("nickName", nickName));
		}
		if (!StringUtils.isEmpty(birthday)) {
			textList.add(new BasicNameValuePair("birthday", birthday));
		}
		textList.add(new BasicNameValuePair("mobile",mobile));
		textList.add(new BasicNameValuePair("role",familyRole));
		textList.add(new BasicNameValuePair("id", userId));

		List<NameFilePair> fileList = new ArrayList<NameFilePair>();
		// The "picture" part is attached only for a non-null file; otherwise the multipart body
		// carries text parts alone.
		if (userPic != null) {
			fileList.add(new NameFilePair("picture", userPic));
		}

		JSONObject jsonObject = HttpClientGW.postMultiPart(textList, fileList, Constants.URL + "/user/modify");
		if (jsonObject == null) {
			Log.i(TAG, "modify user.token=" + token);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		} else {
			try {
				// Same reply mapping as detail: status "ok" with data yields a user with picPath
				// set and a download started; every other case yields a code.
				if ("ok".equals(jsonObject.get("status"))) {
					if (jsonObject.isNull("data")) {
						Log.e(TAG, "modify user ok, but data is null.token=" + token);
						rtn.setCode(jsonObject.getInt("code"));
					} else {
						JSONObject data = jsonObject.getJSONObject("data");
						UserInfo user = new UserInfo();
						JsonUtil.setJsonObjData(user, data, null);
                        user.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + user.picture + "_" + "s120";
                        ResourceUtils.asyncDownloadResource(token, user.picture, Constants.MeijiaFiles.MEIJIA_PHOTO_DIR,
								"s120", true);
						rtn.setData(user);
					}
				} else {
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) {
				Log.e(TAG, "modify user parse json error. token=" + token, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}

		return rtn;
	}

	/**
	 * 修改个人信息, 只提交给出的(非空)字段
	 * 
	 * @param email 邮箱
	 */
	public static Result<UserInfo> modify(String name, String nickName, String email, String mobile, String birthday,
			String familyRole, final String token, String userId, File userPic) {
		Log.d(TAG, "modify user.nickName=" + nickName + ",email=" + email + ",token=" + token + ",userId=" + userId);
		List<NameValuePair> textList = new ArrayList<NameValuePair>();
		// Each row is a {form name, value} pair; the loop keeps only non-empty values, so even
		// token and id are left out when empty, e.g. email "" and mobile "m" send mobile but no
		// email.
		String[][] fields = { { "token", token }, { "name", name }, { "nickName", nickName }, { "email", email },
				{ "mobile", mobile }, { "birthday", birthday }, { "role", familyRole }, { "id", userId } };
		for (String[] field : fields) {
			if (!StringUtils.isEmpty(field[1])) {
				textList.add(new BasicNameValuePair(field[0], field[1]));
			}
		}
		List<NameFilePair> fileList = new ArrayList<NameFilePair>();
		if (userPic != null) {
			fileList.add(new NameFilePair("picture", userPic));
		}
		JSONObject jsonObject = HttpClientGW.postMultiPart(textList, fileList, Constants.URL + "/user/modify");
		// The parser reads only the "data" object; status checks and error codes are left to
		// Result.parse.
		return Result.parse(TAG, jsonObject, new Result.DataParser<UserInfo>() {
			public UserInfo parse(JSONObject json) throws Exception {
				UserInfo user = new UserInfo();
				JsonUtil.setJsonObjData(user, json.getJSONObject("data"), null);
				user.picPath = Constants.MeijiaFiles.MEIJIA_PHOTO_DIR + user.picture + "_" + "s120";
				// token is final in the signature so this anonymous class can read it.
				ResourceUtils.asyncDownloadResource(token, user.picture, Constants.MeijiaFiles.MEIJIA_PHOTO_DIR, "s120", true);
				return user;
			}
		});
	}

	/**
	 * 手机号码和短信验证码登录
	 * 
	 * @param mobile 手机号码
	 * @param code 验证码
	 * @param clientId 终端id
	 */
	public static Result<FamilyCreateResult> loginByMobile(String mobile, String code, String clientId) {
		Log.d(TAG, "login by mobile start.mobile=" + mobile + ",clientId=" + clientId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("clientId", clientId));
		// mobile, code and clientId are posted as given to /user/login/mobile.
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/user/login/mobile");
		return Result.parse(TAG, jsonObject, new Result.DataParser<FamilyCreateResult>() {
			public FamilyCreateResult parse(JSONObject json) throws Exception {
				// As in login, parseResult gets the whole reply.
				return FamilyCreateResult.parseResult(json);
			}
		});
	}

	/**
	 * 删除家庭成员
	 * 
	 * @param userId 成员id
	 * @param token
	 */
	public static Result<Boolean> delete(String userId, String token) {
		Log.d(TAG, "delete member.userId=" + userId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", userId));
		params.add(new BasicNameValuePair("token", token));
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/user/member/del");
		// Result.BOOLEAN supplies the data parsing for the boolean outcome.
		return Result.parse(TAG, jsonObject, Result.BOOLEAN);
	}

	/**
	 * 意见反馈
	 * 
	 * @param token
	 * @param content 反馈内容
	 * @param contact 联系方式
	 */
	public static Result<Boolean> feedback(String token, String content, String contact) {
		Log.d(TAG, "add feedback.contact=" + contact);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("contact", contact));
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/feedback/add");
		// Same boolean mapping as delete; content and contact are sent even when empty.
		return Result.parse(TAG, jsonObject, Result.BOOLEAN);
	}

	/**
	 * 修改密码
	 * 
	 * @param token
	 * @param oldPwd
	 * @param newPwd
	 */
	public static Result<Boolean> modifyPwd(String token, String oldPwd, String newPwd) {
		Log.d(TAG, "modify password start.token=" + token);
		Result<Boolean> rtn = new Result<Boolean>();

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// url request
		params.add(new BasicNameValuePair("token", token));
		// Both the old and the new password pass through Encrypt.rsaEncrypt before sending.
		params.add(new BasicNameValuePair("oldPwd", Encrypt.rsaEncrypt(oldPwd)));
		params.add(new BasicNameValuePair("newPwd", Encrypt.rsaEncrypt(newPwd)));
		JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/user/pwd/modify");

		if (jsonObject == null) {
			Log.i(TAG, "modify password failed.token=" + token);
			rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		} else {
			try {
				if ("ok".equals(jsonObject.get("status"))) {
					if (jsonObject.isNull("data")) {
						Log.e(TAG, "modify password status ok, but data is null.token=" + token);
						rtn.setCode(jsonObject.getInt("code"));
					} else {
						// getBoolean throws if data is neither a boolean nor the string
						// "true"/"false", and that is mapped to CODE_SYSTEM_ERROR.
						Boolean data = jsonObject.getBoolean("data");
						rtn.setData(data);
					}
				} else {
					Log.e(TAG, jsonObject.toString());
					rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				}
			} catch (Exception e) {
				Log.e(TAG, "modify password json error. token=" + token, e);
				rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			}
		}

		return rtn;
	}
	
	
	
	/**
	 * 邀请家庭成员
	 * @param memberForm 邀请信息
	 * @param token
	 */
	public static Result<String> invite(MemberCreateForm memberForm, String token) {
		// memberForm must be non-null: its getters are called before any check.
		Log.d(TAG, "familymember invite start.memberForm=" + StringUtils.toString(memberForm) + ",token=" + token);
		Result<String> rtn = new Result<String>();
		  List<NameValuePair> textList = new ArrayList<NameValuePair>();
		  textList.add(new BasicNameValuePair("token", token));
		  // familyRole, inviteId and inviteMsg are added only when non-empty; userName is always
		  // added.
		  if (!StringUtils.isEmpty(memberForm.getFamilyRole())) {
			  textList.add(new BasicNameValuePair("familyRole", memberForm.getFamilyRole()));
		  }
		  textList.add(new BasicNameValuePair("userName", memberForm.getUserName()));
		  if (memberForm.getBirthday() != null) {
			  // Birthday goes as epoch milliseconds in decimal text, e.g. a Date at 1500000000000
			  // ms is sent as "1500000000000".
			  textList.add(new BasicNameValuePair("birthday", memberForm.getBirthday().getTime() + ""));
		  }
			if (!StringUtils.isEmpty(memberForm.getInviteId())) {
				textList.add(new BasicNameValuePair("inviteId", memberForm.getInviteId()));
			}
			if (!StringUtils.isEmpty(memberForm.getInviteMsg())) {
				textList.add(new BasicNameValuePair("inviteMsg", memberForm.getInviteMsg()));
			}

		  List<NameFilePair> fileList = new ArrayList<NameFilePair>();
		  if (memberForm.getUserPic() != null) {
			  // Here the file part is named "userPicture", not "picture" as in modify.
			  fileList.add(new NameFilePair("userPicture", memberForm.getUserPic()));
		  }

		  JSONObject jsonObject = HttpClientGW.postMultiPart(textList, fileList, Constants.URL + "/user/member/invite");

		  if (jsonObject == null) {
			  Log.e(TAG, "familymember invite fail,memberForm=" + StringUtils.toString(memberForm) + ",token=" + token);
			  rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		  } else {
			  try {
				  if ("ok".equals(jsonObject.get("status"))) {
					  if (jsonObject.isNull("data")) {
						  Log.e(TAG, "familymember invite status ok, but data is null.memberForm=" + StringUtils.toString(memberForm) + ",token=" + token);
						  rtn.setCode(jsonObject.getInt("code"));
					  } else {
						  // On success the data value is returned as a plain string.
						  String data = jsonObject.getString("data");
						  Log.d(TAG, "familymember create success.token=" + token);
						  rtn.setData(data);
					  }
				  } else {
					  Log.e(TAG, jsonObject.toString());
					  rtn.setCode(Constants.CODE_SYSTEM_ERROR);
				  }
			  } catch (JSONException e) {
				  Log.e(TAG, "familymember invite parse json error. familyForm=" + StringUtils.toString(memberForm) + ",token=" + token +  ",response=" + jsonObject, e);
				  rtn.setCode(Constants.CODE_SYSTEM_ERROR);
			  }
		  }

		  return rtn;
		}
	/**
	 * 列出我所在家庭成员
	 * @param token
	 */
	public static Result<List<FamilyMembersWrapper>> listMyFamilyMember(String token) {
		 Log.d(TAG, "list my family member, token:" + token);
		 Result<List<FamilyMembersWrapper>> rtn = new Result<List<FamilyMembersWrapper>>();
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 params.add(new BasicNameValuePair("token", token));
		 // Only the token is sent, and the member list comes back as a JSON array in data.
		 JSONObject jsonObject = HttpClientGW.post(params, Constants.URL + "/user/familymember/list");
		 if (jsonObject == null) {
		 Log.e(TAG, "result is null, list family member,token=" + token);
		 rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		 } else {
		 Log.i(TAG, jsonObject.toString());
		 try {
		 if ("ok".equals(jsonObject.get("status"))) {
		 if (!jsonObject.isNull("data")) {
		 
		 JSONArray userArray = jsonObject.getJSONArray("data");
		 List<FamilyMembersWrapper> members = new ArrayList<FamilyMembersWrapper>();
		 // Array order is kept, and an empty array yields an empty list with no error code; unlike
		 // detail, no picPath is set and no download is started.
		 for (int i = 0; i < userArray.length(); i++) {
		 JSONObject userObject = userArray.getJSONObject(i);
		 UserInfo user = new UserInfo();
		JsonUtil.setJsonObjData(user, userObject, null);
			
		// Each mapped user is wrapped before it is added to the returned list.
		FamilyMembersWrapper memberWrapper = new FamilyMembersWrapper(user);
		 members.add(memberWrapper); 	
		 }
		 rtn.setData(members);
		 } else {
		 Log.e(TAG, "list family member status ok, but data is null.token=" + token);
		 // "ok" with null data copies the server's "code".
		 rtn.setCode(jsonObject.getInt("code"));
		 }
		 } else {
		 Log.e(TAG, "list family member error.jsonObject=" + jsonObject);
		 // Unlike the other methods, a non-ok status keeps the server's "code"; if that key is
		 // missing, getInt throws and the catch sets CODE_SYSTEM_ERROR.
		 rtn.setCode(jsonObject.getInt("code"));
		 }
		 } catch (Exception e) {
		 Log.e(TAG, "list family member jsonObject:" + jsonObject, e);
		 rtn.setCode(Constants.CODE_SYSTEM_ERROR);
		 }
		 }
		 return rtn;
	}
	
	

	/**
	 * Input for invite: invite reads familyRole, userName, birthday, userPic, inviteId and
	 * inviteMsg from this form to build the request.
	 */
	public static class MemberCreateForm {
		
		/**
		 * 角色
		 */
		private String familyRole;

		/**
		 * invite always sends this, even when null or empty.
		 */
		private String userName;

		/**
		 * 生日
		 */
		private Date birthday;

		@Deprecated
		private String loginId;

		@Deprecated
		private String password;

		/**
		 * invite attaches it as the "userPicture" part only when non-null.
		 */
		private File userPic;

		/**
		 * invite sends this only when non-empty.
		 */
		private String inviteId;
		
		/**
		 * invite sends this only when non-empty.
		 */
		private String inviteMsg;
		

		public String getFamilyRole() {
			return familyRole;
		}

		public void setFamilyRole(String familyRole) {
			this.familyRole = familyRole;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public Date getBirthday() {
			return birthday;
		}

		public void setBirthday(Date birthday) {
			this.birthday = birthday;
		}

		@Deprecated
		public String getLoginId() {
			return loginId;
		}

		@Deprecated
		public void setLoginId(String loginId) {
			this.loginId = loginId;
		}

		@Deprecated
		public String getPassword() {
			return password;
		}

		@Deprecated
		public void setPassword(String password) {
			this.password = password;
		}

		public File getUserPic() {
			return userPic;
		}

		public void setUserPic(File userPic) {
			this.userPic = userPic;
		}


		public String getInviteId() {
			return inviteId;
		}


		public void setInviteId(String inviteId) {
			this.inviteId = inviteId;
		}



		public String getInviteMsg() {
			return inviteMsg;
		}



		public void setInviteMsg(String inviteMsg) {
			this.inviteMsg = inviteMsg;
		}

	}


		/**
		 * These setters assign the public fields directly with no checks, so calling one has the
		 * same effect as writing the field.
		 */
		public void setId(String id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		public void setFamilyId(String familyId) {
			this.familyId = familyId;
		}

		public void setPicture(String picture) {
			this.picture = picture;
		}

		public void setLoginId(String loginId) {
			this.loginId = loginId;
		}

		public void setMobile(String mobile) {
			this.mobile = mobile;
		}

		public void setBirthday(Date birthday) {
			this.birthday = birthday;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setFamilyRole(String familyRole) {
			this.familyRole = familyRole;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setEmailStatus(String emailStatus) {
			this.emailStatus = emailStatus;
		}

		public void setHasPwd(String hasPwd) {
			this.hasPwd = hasPwd;
		}



}
