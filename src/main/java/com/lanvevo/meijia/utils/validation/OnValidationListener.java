package com.lanvevo.meijia.utils.validation;

/**
 * 有效性监听器
 */
public interface OnValidationListener {

	/**
	 * Called once from Validators.validate with true only if every validator passes.
	 */
	void onValidation(boolean valid);
}
