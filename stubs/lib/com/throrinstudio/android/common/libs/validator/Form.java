/*
 * Replacement for android-validator's Form, written for this project: validates every field and is
 * true only when all of them pass.
 */
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

public class Form {

	private final List<AbstractValidate> mValidates = new ArrayList<AbstractValidate>();

	public void addValidates(AbstractValidate validate) {
		mValidates.add(validate);
	}

	public boolean validate() {
		boolean result = true;
		for (AbstractValidate validate : mValidates) {
			// Every field runs, so each one shows or clears its own error.
			if (!validate.isValid()) {
				result = false;
			}
		}
		return result;
	}
}
