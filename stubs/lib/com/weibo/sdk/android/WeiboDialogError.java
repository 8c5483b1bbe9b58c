/*
 * Plain stand-in for the Sina Weibo SDK's authorization dialog error, written for this project.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
}
