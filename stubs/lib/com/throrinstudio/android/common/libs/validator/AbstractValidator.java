/*
 * Replacement for android-validator's AbstractValidator, written for this project: a single rule on a
 * field's text with the message shown when it fails.
 */
package com.throrinstudio.android.common.libs.validator;

import android.content.Context;

public abstract class AbstractValidator {

	private final Context mContext;
	private final int mMessageRes;

	public AbstractValidator(Context context, int messageRes) {
		mContext = context;
		mMessageRes = messageRes;
	}

	public abstract boolean isValid(String value);

	public String getMessage() {
		return mContext.getString(mMessageRes);
	}
}
