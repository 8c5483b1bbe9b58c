/*
 * Bean for a third-party sign-in: auth type, access token, expiry and open id, set and read
 * through plain accessors. It is Serializable so that it can travel as an Intent extra, as the
 * test passes one under "sa".
 */
package com.lanvevo.meijia.model;

import com.lanvevo.meijia.utils.Constants;

import java.io.Serializable;

/**
 * 第三方(QQ、微博)授权账号
 */
public class SocialAccount implements Serializable {

	/**
	 * Fixed at 1L. Changing it would make an account serialized earlier fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	private Constants.AuthType authType;

	private String accessToken;

	private String expireTime;

	private String openId;

	public Constants.AuthType getAuthType() {
		return authType;
	}

	public void setAuthType(Constants.AuthType authType) {
		this.authType = authType;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
