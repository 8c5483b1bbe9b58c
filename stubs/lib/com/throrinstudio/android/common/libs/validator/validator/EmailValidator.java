/*
 * Replacement for android-validator's EmailValidator, written for this project: the text must be an
 * e-mail address.
 */
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;
import android.util.Patterns;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

public class EmailValidator extends AbstractValidator {

	public EmailValidator(Context context, int messageRes) {
		super(context, messageRes);
	}

	@Override
	public boolean isValid(String value) {
		return Patterns.EMAIL_ADDRESS.matcher(value).matches();
	}
}
