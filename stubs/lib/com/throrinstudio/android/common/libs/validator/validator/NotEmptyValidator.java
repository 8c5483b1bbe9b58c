/*
 * Replacement for android-validator's NotEmptyValidator, written for this project: fails on empty text.
 */
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

public class NotEmptyValidator extends AbstractValidator {

	public NotEmptyValidator(Context context, int messageRes) {
		super(context, messageRes);
	}

	@Override
	public boolean isValid(String value) {
		return value.length() > 0;
	}
}
