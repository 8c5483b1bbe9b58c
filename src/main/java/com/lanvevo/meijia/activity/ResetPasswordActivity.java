/*
 * Asks the user service to run findPwd for an email address. The address is trimmed and must be
 * non-empty and match a simple pattern before resetPwd shows a modal progress dialog and makes the
 * call in a background command. A code of 0 sets a flag that makes the dialog's dismissal close
 * the screen. Any other code is logged and toasted, and the user stays on the form.
 */
package com.lanvevo.meijia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.BaseActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.MobclickUtils;
import com.lanvevo.meijia.utils.StringUtils;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordActivity extends BaseActivity implements TitleBar.TitleBarShowBackFeature {
	// TAG
	protected final static String TAG = ResetPasswordActivity.class.getSimpleName();
	private EditText mEmail;
	private Button mSubmit;
	private TitleBarAttributes mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		setContentView(R.layout.reset_password);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(this.getString(R.string.reset_password_title));
		super.onCreate(savedInstanceState);
		mEmail = (EditText) findViewById(R.id.email);
		mSubmit = (Button) findViewById(R.id.btn_submit);
		mSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validate()) {
					resetPwd();
				}
			}
		});
	}

	/**
	 * The empty check must run before the pattern check because validateEmail returns true for an
	 * empty string. The first check that fails picks the toast.
	 */
	private boolean validate() {
		boolean success = false;
		String email = mEmail.getText().toString().trim();
		if (StringUtils.isEmpty(email)) {
			shortToast(R.string.valid_email_not_empty);
		} else if (!validateEmail(email)) {
			shortToast(R.string.valid_email_format_error);
		} else {
			success = true;
		}
		return success;
	}

	private boolean validateEmail(String target) {
		boolean success = true;
		if (target.length() > 0) {
			Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
			Matcher m = p.matcher(target);
			boolean result = m.matches();
			if (result) {
				return success;
			} else {
				return !success;
			}
		}
		return success;
	}

	protected void resetPwd() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.reset_pwd_toast_posting));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		// Written on the command thread and read in onDismiss; only code 0 sets it.
		final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (atomicBoolean.get()) {
					ResetPasswordActivity.this.finish();
				}
			}
		});

		progressDialog.show();

		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Could not create the account properly", R.string.reset_pwd_toast_posting, progressDialog) {

			@Override
			protected void runGuardedDialog() throws Exception {
				// Re-reads and trims the field here, giving the same value that validate checked.
				String email = mEmail.getText().toString().trim();
				Result<Boolean> result = MeijiaServices.getInstance().findPwd(email);
				int code = result.getCode();
				if (code == 0) {
					shortToast(R.string.reset_pwd_toast_success);
					atomicBoolean.set(true);
				} else {
					Log.e(TAG, "code :" + code);
					shortToast(R.string.reset_pwd_toast_error);
				}
				// The dismissal is posted to the UI thread because the command body runs outside
				// it; onDismiss then finishes only after success.
				ResetPasswordActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});

			}
		});
	}

	/**
	 * Toasts go through ToastHelper with LENGTH_SHORT, including calls made from the command body.
	 */
	@Override
	protected void shortToast(int res) {
		ToastHelper.get().toast(this, this.getString(res), Toast.LENGTH_SHORT);
	}

	@Override
	protected void shortToast(String content) {
		ToastHelper.get().toast(this, content, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports page visibility to the analytics helper under TAG.
		MobclickUtils.onResumePage(TAG, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickUtils.onPausePage(TAG, this);
	}
}
