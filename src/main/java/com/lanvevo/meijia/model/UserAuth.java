/*
 * Calls the server's social-account endpoints to bind an account to a signed-in user, log in and
 * bind in one step, list and remove bindings, log in with a social account, and register a new
 * family with one. Each call builds form pairs, posts them through HttpClientGW and maps the JSON
 * reply into a Result. A reply with status "ok" and non-null data sets the data; "ok" with null
 * data copies the reply's code; no reply, another status or a parse error give the system error
 * code. A UserAuth instance holds one binding as listed by the server.
 */
package com.lanvevo.meijia.model;

import com.lanvevo.commons.decription.Encrypt;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.JsonUtil;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.lanvevo.meijia.utils.http.HttpClientGW;
import com.lanvevo.meijia.utils.http.NameFilePair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社交网络的授权信息
 * 
 */
public class UserAuth {

  protected static final String TAG = UserAuth.class.getSimpleName();

  /**
   * Also the key under which listBindedAccount stores this binding in its map.
   */
  public String authType;
  public String accessToken;
  public Date expireTime;
  public String openId;
  public boolean expired;

  /**
   * Binds the social account to the user the token identifies. The account must have a non-empty
   * access token, expire time and open id; otherwise the system error code is returned and no
   * request is made. On success the data is the reply's data field read as a string.
   */
  public static Result<String> bindSocialAccount(SocialAccount socialAccount, String token) {
    Result<String> rtn = new Result<String>();
    Log.d(TAG, "bindSocialAccount start." + "socialAccount=" + socialAccount);
    if (socialAccount == null || StringUtils.isEmpty(socialAccount.getAccessToken())
        || StringUtils.isEmpty(socialAccount.getExpireTime())
        || StringUtils.isEmpty(socialAccount.getOpenId())) {
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      return rtn;
    }
    List<NameValuePair> list = new ArrayList<>();
    // getAuthType must return non-null here; name() is called outside the try, so a null would
    // reach the caller as an exception.
    list.add(new BasicNameValuePair("authType", socialAccount.getAuthType().name()));
    list.add(new BasicNameValuePair("accessToken", socialAccount.getAccessToken()));
    list.add(new BasicNameValuePair("expireTime", socialAccount.getExpireTime()));
    list.add(new BasicNameValuePair("openId", socialAccount.getOpenId()));
    list.add(new BasicNameValuePair("token", token));

    JSONObject response = HttpClientGW.post(list, Constants.URL + "/auth/bind");
    if (response == null) {
      Log.e(TAG, "bindSocialAccount failed.");
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      return rtn;
    }

    try {
      Object status = response.get("status");
      // A status other than "ok" leaves the try without returning and falls through to the system
      // error code set after it.
      if ("ok".equals(status)) {
        if (response.isNull("data") == false) {
          String data = response.getString("data");
          rtn.setData(data);
          return rtn;
        } else {
          Log.e(TAG, "bindSocialAccount status ok, but data is null.");
          // getInt throws when the reply has no code, and the catch turns that into the system
          // error code.
          rtn.setCode(response.getInt("code"));
          return rtn;
        }
      }
    } catch (Exception e) {
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      Log.e(TAG, "bindSocialAccount json error.", e);
      return rtn;
    }

    rtn.setCode(Constants.CODE_SYSTEM_ERROR);
    return rtn;
  }

  /**
   * Logs in with loginId and password and binds the social account in the same request, without a
   * token, after the same account checks as bindSocialAccount. The data comes from
   * FamilyCreateResult.parseResult, which is given the whole reply, not just its data field.
   */
  public static Result<FamilyCreateResult> loginAndbindSocialAccount(SocialAccount socialAccount,
      String loginId, String password, String clientId) {
    Result<FamilyCreateResult> rtn = new Result<>();
    Log.d(TAG, "loginAndbindSocialAccount start." + "socialAccount=" + socialAccount + ",loginId="
        + loginId);
    if (socialAccount == null || StringUtils.isEmpty(socialAccount.getAccessToken())
        || StringUtils.isEmpty(socialAccount.getExpireTime())
        || StringUtils.isEmpty(socialAccount.getOpenId())) {
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      return rtn;
    }

    List<NameValuePair> list = new ArrayList<>();
    list.add(new BasicNameValuePair("authType", socialAccount.getAuthType().name()));
    list.add(new BasicNameValuePair("accessToken", socialAccount.getAccessToken()));
    list.add(new BasicNameValuePair("expireTime", socialAccount.getExpireTime()));
    list.add(new BasicNameValuePair("openId", socialAccount.getOpenId()));

    list.add(new BasicNameValuePair("loginId", loginId));
    // The password is passed through Encrypt.rsaEncrypt before it is added, so it is not sent as
    // given.
    list.add(new BasicNameValuePair("password", Encrypt.rsaEncrypt(password)));
    list.add(new BasicNameValuePair("clientId", clientId));

    JSONObject response = HttpClientGW.post(list, Constants.URL + "/auth/login/bind");
    if (response == null) {
      Log.e(TAG, "loginAndbindSocialAccount failed." + "loginId=" + loginId);
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      return rtn;
    }

    try {
      Object status = response.get("status");
      if ("ok".equals(status)) {
        if (response.isNull("data") == false) {
          rtn.setData(FamilyCreateResult.parseResult(response));
          return rtn;
        } else {
          Log.e(TAG, "bindSocialAccount status ok, but data is null." + "loginId=" + loginId);
          rtn.setCode(response.getInt("code"));
          return rtn;
        }
      }
    } catch (Exception e) {
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      Log.e(TAG, "loginAndbindSocialAccount json error. " + "loginId=" + loginId, e);
      return rtn;
    }

    rtn.setCode(Constants.CODE_SYSTEM_ERROR);
    return rtn;
  }

  /**
   * A null authType is sent as an empty string rather than refused. The map is keyed by each
   * entry's authType, so two entries of the same type keep only the later one, and an empty data
   * array gives an empty map.
   */
  public static Result<Map<String, UserAuth>> listBindedAccount(Constants.AuthType authType,
      String token) {
    Result<Map<String, UserAuth>> rtn = new Result<>();
    Log.d(TAG,
        "listBindedAccount start." + "authType=" + (authType != null ? authType.name() : ""));

    List<NameValuePair> list = new ArrayList<>();
    list.add(new BasicNameValuePair("authType", authType != null ? authType.name() : ""));
    list.add(new BasicNameValuePair("token", token));

    JSONObject response = HttpClientGW.post(list, Constants.URL + "/auth/list");
    if (response == null) {
      Log.e(TAG, "listBindedAccount failed.");
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      return rtn;
    }

    Map<String, UserAuth> userAuthMap = new HashMap<>();
    try {
      Object status = response.get("status");
      if ("ok".equals(status)) {
        if (response.isNull("data") == false) {
          JSONArray userAuthArray = response.getJSONArray("data");
          for (int i = 0; i < userAuthArray.length(); ++i) {
            UserAuth userAuth = new UserAuth();
            // JsonUtil copies the JSON entry's values into the fields of the new object before it
            // is put in the map.
            JsonUtil.setJsonObjData(userAuth, userAuthArray.getJSONObject(i), null);
            userAuthMap.put(userAuth.authType, userAuth);
          }
          rtn.setData(userAuthMap);
          return rtn;
        } else {
          Log.e(TAG, "listBindedAccount status ok, but data is null.");
          rtn.setCode(response.getInt("code"));
          return rtn;
        }
      }
    } catch (Exception e) {
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      Log.e(TAG, "listBindedAccount json error.", e);
      return rtn;
    }

    rtn.setCode(Constants.CODE_SYSTEM_ERROR);
    return rtn;
  }

  /**
   * Unlike listBindedAccount, a null authType is refused with the system error code before any
   * request. On success the data is the reply's data read as a boolean.
   */
  public static Result<Boolean> unbind(Constants.AuthType authType, String token) {
    Result<Boolean> rtn = new Result<>();
    Log.d(TAG,
        "unbind start." + "authType=" + (authType != null ? authType.name() : ""));

    if (authType == null) {
      Log.e(TAG, "authType is null");
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      return rtn;
    }

    List<NameValuePair> list = new ArrayList<>();
    list.add(new BasicNameValuePair("authType", authType != null ? authType.name() : ""));
    list.add(new BasicNameValuePair("token", token));

    JSONObject response = HttpClientGW.post(list, Constants.URL + "/auth/unbind");
    if (response == null) {
      Log.e(TAG, "unbind failed.");
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      return rtn;
    }

    try {
      Object status = response.get("status");
      if ("ok".equals(status)) {
        if (response.isNull("data") == false) {
          rtn.setData(response.getBoolean("data"));
          return rtn;
        } else {
          Log.e(TAG, "listBindedAccount status ok, but data is null.");
          rtn.setCode(response.getInt("code"));
          return rtn;
        }
      }
    } catch (Exception e) {
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      Log.e(TAG, "unbind json error.", e);
      return rtn;
    }

    rtn.setCode(Constants.CODE_SYSTEM_ERROR);
    return rtn;
  }

  /**
   * 第三方登录
   */
  public static Result<FamilyCreateResult> login(SocialAccount socialAccount, String clientId) {
    Log.d(TAG, "auth login start." + "socialAccount=" + socialAccount + ",clientId=" + clientId);
    Result<FamilyCreateResult> rtn = new Result<>();
    if (socialAccount == null || StringUtils.isEmpty(socialAccount.getAccessToken())
        || StringUtils.isEmpty(socialAccount.getExpireTime())
        || StringUtils.isEmpty(socialAccount.getOpenId())) {
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      Log.e(TAG, "param is error.");
      return rtn;
    }
    List<NameValuePair> list = new ArrayList<>();
    list.add(new BasicNameValuePair("authType", socialAccount.getAuthType().name()));
    list.add(new BasicNameValuePair("accessToken", socialAccount.getAccessToken()));
    list.add(new BasicNameValuePair("expireTime", socialAccount.getExpireTime()));
    list.add(new BasicNameValuePair("openId", socialAccount.getOpenId()));
    list.add(new BasicNameValuePair("clientId", clientId));

    JSONObject response = HttpClientGW.post(list, Constants.URL + "/auth/login");
    if (response == null) {
      Log.i(TAG, "auth login fail," + "socialAccount=" + socialAccount);
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      return rtn;
    }

    Object status;
    try {
      status = response.get("status");
      if ("ok".equals(status)) {
        if (response.isNull("data") == false) {
          rtn.setData(FamilyCreateResult.parseResult(response));
        } else {
          Log.w(TAG, "auth login status ok, but data is null." + "socialAccount=" + socialAccount,
              null);
          rtn.setCode(response.getInt("code"));
        }
      } else {
        Log.e(TAG, response.toString());
        rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      }
    } catch (Exception e) {
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      Log.e(TAG, "auth login parse json error. " + "socialAccount=" + socialAccount, e);
      return rtn;
    }
    return rtn;
  }

  /**
   * 新注册用户
   */
  public static Result<FamilyCreateResult> register(FamilyInfo.FamilyCreateForm familyForm,
      String clientId, SocialAccount socialAccount) {
    Log.d(TAG, "family create start." + "familyForm=" + StringUtils.toString(familyForm)
        + ",socialAccount=" + socialAccount + ",clientId=" + clientId);
    Result<FamilyCreateResult> rtn = new Result<>();
    if (familyForm == null || socialAccount == null
        || StringUtils.isEmpty(socialAccount.getAccessToken())
        || StringUtils.isEmpty(socialAccount.getExpireTime())
        || StringUtils.isEmpty(socialAccount.getOpenId())) {
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      return rtn;
    }
    List<NameValuePair> textList = new ArrayList<>();

    textList.add(new BasicNameValuePair("familyName", familyForm.getFamilyName()));
    // Optional dates are sent as epoch milliseconds in decimal text and left out when unset; a
    // married date of 1000 ms is sent as "1000".
    if (familyForm.getMarriedDate() != null) {
      textList.add(new BasicNameValuePair("marriedDate", familyForm.getMarriedDate().getTime()
          + ""));
    }
    textList.add(new BasicNameValuePair("familyRole", familyForm.getFamilyRole()));
    textList.add(new BasicNameValuePair("userName", familyForm.getUserName()));
    if (familyForm.getBirthday() != null) {
      textList.add(new BasicNameValuePair("birthday", familyForm.getBirthday().getTime() + ""));
    }

    textList.add(new BasicNameValuePair("authType", socialAccount.getAuthType().name()));
    textList.add(new BasicNameValuePair("accessToken", socialAccount.getAccessToken()));
    textList.add(new BasicNameValuePair("expireTime", socialAccount.getExpireTime()));
    textList.add(new BasicNameValuePair("openId", socialAccount.getOpenId()));



    // Each picture becomes a file part only when it is present, so the file list may be empty.
    List<NameFilePair> fileList = new ArrayList<NameFilePair>();
    if (familyForm.getFamilyPic() != null) {
      fileList.add(new NameFilePair("familyPicture", familyForm.getFamilyPic()));
    }
    if (familyForm.getUserPic() != null) {
      fileList.add(new NameFilePair("userPicture", familyForm.getUserPic()));
    }

    JSONObject response =
        HttpClientGW.postMultiPart(textList, fileList, Constants.URL + "/auth/register/"
            + clientId);
    if (response == null) {
      Log.i(TAG, "auth register fail," + "familyForm=" + StringUtils.toString(familyForm)
          + ",clientId=" + clientId);
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      return rtn;
    }
    Object status;
    try {
      status = response.get("status");
      if ("ok".equals(status)) {
        if (response.isNull("data") == false) {
          // As in login, parseResult is given the whole reply.
          rtn.setData(FamilyCreateResult.parseResult(response));
        } else {
          Log.e(TAG, "auth register status ok, but data is null." + "familyForm="
              + StringUtils.toString(familyForm) + ",clientId=" + clientId);
          rtn.setCode(response.getInt("code"));
        }
      } else {
        Log.e(TAG, response.toString());
        rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      }
    } catch (Exception e) {
      rtn.setCode(Constants.CODE_SYSTEM_ERROR);
      Log.e(TAG, "auth register parse json error. " + "familyForm="
          + StringUtils.toString(familyForm) + ",clientId=" + clientId + ",response=" + response, e);
      return rtn;
    }
    return rtn;
  }

  /**
   * @param authType the authType to set
   */
  public void setAuthType(String authType) {
    this.authType = authType;
  }

  /**
   * @param accessToken the accessToken to set
   */
  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  /**
   * @param expireTime the expireTime to set
   */
  public void setExpireTime(Date expireTime) {
    this.expireTime = expireTime;
  }

  /**
   * @param openId the openId to set
   */
  public void setOpenId(String openId) {
    this.openId = openId;
  }

  /**
   * @param expired the expired to set
   */
  public void setExpired(boolean expired) {
    this.expired = expired;
  }
}
