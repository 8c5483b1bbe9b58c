/*
 * Base for one validity check; it keeps a back-reference to the Validators container it joined.
 */
package com.lanvevo.meijia.utils.validation;

/**
 * 有效性校验器基类
 */
public abstract class Validator {
	private Validators mValidators;

	public abstract boolean isValid();

	public Validators getValidators() {
		return mValidators;
	}

	public void setValidators(Validators validators) {
		this.mValidators = validators;
	}
}
