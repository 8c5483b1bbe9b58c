/*
 * Attaches two listeners to an EditText. Losing focus while invalid shows the error text from
 * errorResId, if the owning Validators is enabled. Any text edit reruns the whole container's
 * validation and clears the shown error.
 */
package com.lanvevo.meijia.utils.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * EditText编辑框内容有效性校验器
 */
abstract class EditTextValidator extends Validator {
	public EditTextValidator(final EditText editText, final int errorResId) {
		// Replaces any focus listener already set on the EditText.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View view, final boolean focused) {
				if (getValidators().isEnabled() && !focused && !isValid()) {
					editText.setError(editText.getContext().getText(errorResId));
				}
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				getValidators().validate();
				editText.setError(null);//清除错误提示
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
		});
	}
}
