package com.lanvevo.meijia.utils.validation;

/**
 * 有效性监听器
 */
public interface OnValidationListener {

	/**
	 * Called from Validators.validate with true for each validator that passes.
	 */
	void onValidation(boolean valid);
}
