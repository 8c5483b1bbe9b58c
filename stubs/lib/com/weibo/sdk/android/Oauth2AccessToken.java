/*
 * Plain stand-in for the Sina Weibo SDK's access token, written for this project: the local profile
 * calls do not check it.
 */
package com.weibo.sdk.android;

public class Oauth2AccessToken {

	public Oauth2AccessToken(String token, String expiresIn) {
	}
}
