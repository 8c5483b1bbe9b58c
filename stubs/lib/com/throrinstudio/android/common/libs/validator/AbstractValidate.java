/*
 * Replacement for android-validator's AbstractValidate, written for this project: one field and its
 * chain of validators.
 */
package com.throrinstudio.android.common.libs.validator;

public abstract class AbstractValidate {

	public abstract void addValidator(AbstractValidator validator);

	/** Runs the chain and shows or clears the field's error; true when every validator passes. */
	public abstract boolean isValid();
}
