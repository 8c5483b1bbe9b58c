/*
 * Plain stand-in for the Sina Weibo SDK's exception, written for this project.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
