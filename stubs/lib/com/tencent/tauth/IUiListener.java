/*
 * Plain stand-in for the Tencent QQ SDK's listener, written for this project.
 */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	/** response holds access_token, expires_in (seconds) and openid. */
	void onComplete(JSONObject response);

	void onError(UiError error);

	void onCancel();
}
