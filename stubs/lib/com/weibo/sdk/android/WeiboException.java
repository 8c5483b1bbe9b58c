/*
 * Plain stand-in for the Sina Weibo SDK's exception, written for this project.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
