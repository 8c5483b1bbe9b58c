/*
 * Plain stand-in for the Sina Weibo SDK's request listener, written for this project.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {

	/** response is the JSON text of the answer. */
	void onComplete(String response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
