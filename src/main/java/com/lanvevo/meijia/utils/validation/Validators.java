/*
 * Holds a list of validators plus a list of listeners. Each validator added through addValidator
 * gets a back-reference to this container, so its EditText listeners can call validate on the
 * whole set. validate asks every validator, stores the combined result in mValid and passes it to
 * each listener, such as one that enables a view. mEnabled only gates the error shown on focus
 * loss.
 */
package com.lanvevo.meijia.utils.validation;

import android.view.View;
import android.widget.EditText;

import com.lanvevo.meijia.utils.EmailUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 有效性校验器容器
 */
public class Validators extends ArrayList<Validator> {
	private static final long serialVersionUID = 6447420850079956921L;

	private boolean mEnabled = true;
	private final ArrayList<OnValidationListener> mOnValidationListenerList = new ArrayList<OnValidationListener>(1);
	private boolean mValid = true;

	/**
	 * Private, so instances come from newValidators; the initial capacity is 4.
	 */
	private Validators() {
		super(4);
	}

	private void addOnValidationListener(OnValidationListener onValidationListener) {
		mOnValidationListenerList.add(onValidationListener);
	}

	public static Validators newValidators() {
		return new Validators();
	}

	public void addEmailValidator(final EditText editText, final int errorResId) {
		addValidator(new EditTextValidator(editText, errorResId) {
			public boolean isValid() {
				return EmailUtils.isValidEmail(editText.getText().toString().trim());
			}
		});
	}

	public void addMinLengthValidator(final EditText editText, final int minLength, final int errorResId) {
		addValidator(new EditTextValidator(editText, errorResId) {
			public boolean isValid() {
				return editText.getText().toString().trim().length() >= minLength;
			}
		});
	}

	public void addNotEmptyValidator(EditText editText, int errorResId) {
		addMinLengthValidator(editText, 1, errorResId);
	}

	/**
	 * This must run before the validator's EditText changes or loses focus, since its listeners
	 * read this back-reference.
	 */
	public void addValidator(Validator validator) {
		validator.setValidators(this);
		add(validator);
	}

	/**
	 * 当有效性校验器结果有效时启用控件
	 */
	public void enableWhenValid(final View view) {
		addOnValidationListener(new OnValidationListener() {
			@Override
			public void onValidation(boolean valid) {
				view.setEnabled(valid);
			}
		});
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * 返回最近一次校验的结果
	 */
	public boolean isValid() {
		return mValid;
	}

	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

	/**
	 * mValid ends true only if every validator passes; listeners then get that result once.
	 */
	public void validate() {
		// Starts true, so an empty list counts as valid. The loop does not stop at the first
		// failure, so every isValid is called.
		mValid = true;
		Iterator<Validator> itr = iterator();
		while (itr.hasNext()) {
			Validator validator = itr.next();
			if (!validator.isValid()) {
				mValid = false;
			}
		}
		Iterator<OnValidationListener> listenerItr = mOnValidationListenerList.iterator();
		while (listenerItr.hasNext()) {
			listenerItr.next().onValidation(mValid);
		}
	}
}
