/*
 * Replacement for android-validator's Validate, written for this project: the validators of one
 * TextView, run in the order they were added; the first failure sets the field's error.
 */
package com.throrinstudio.android.common.libs.validator;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Validate extends AbstractValidate {

	private final TextView mSource;
	private final List<AbstractValidator> mValidators = new ArrayList<AbstractValidator>();

	public Validate(TextView source) {
		mSource = source;
	}

	@Override
	public void addValidator(AbstractValidator validator) {
		mValidators.add(validator);
	}

	@Override
	public boolean isValid() {
		String value = mSource.getText().toString();
		for (AbstractValidator validator : mValidators) {
			if (!validator.isValid(value)) {
				mSource.setError(validator.getMessage());
				return false;
			}
		}
		mSource.setError(null);
		return true;
	}
}
