/*
 * Collects a feedback message and a contact string and checks that both are non-empty after
 * trimming. It then posts them, with the app's access token, to the feedback service inside a
 * background command guarded by a modal progress dialog. The dismiss listener closes the screen
 * only when the service answers with code 0, so after a failed post the text stays in place for
 * another attempt. A separate image opens a fixed web page through an ACTION_VIEW intent.
 */
package com.lanvevo.meijia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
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

public class FeedBackActivity extends BaseActivity implements TitleBar.TitleBarShowBackFeature {
	// TAG
	protected final static String TAG = FeedBackActivity.class.getSimpleName();
	private EditText mMessage;
	private EditText mContact;
	private Button mSubmit;
	private FamilySocialApplication app;
	private TitleBarAttributes mTitleBar;
	private ImageView mFeedbackQQ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		setContentView(R.layout.feedback);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(this.getString(R.string.feedback_title));
		super.onCreate(savedInstanceState);
		mMessage = (EditText) findViewById(R.id.feedback);
		mContact = (EditText) findViewById(R.id.contact);
		mSubmit = (Button) findViewById(R.id.btn_submit);
		mFeedbackQQ = (ImageView) findViewById(R.id.feedback_qq);
		mSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Submits only when validate passed; otherwise validate has already shown a toast.
				if (validate()) {
					feedback();
				}
			}
		});
		mFeedbackQQ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://wpa.qq.com/msgrd?v=3&uin=123456789&site=qq&menu=yes"));
				startActivity(intent);
			}
		});
		// Kept for its access token, which is read only when a feedback request is sent after a
		// click.
		app = (FamilySocialApplication) getApplication();
	}

	protected void feedback() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.feedback_toast_posting));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		// Set only when the service returns code 0; onDismiss reads it to decide whether to
		// finish.
		final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (atomicBoolean.get()) {
					FeedBackActivity.this.finish();
				}
			}
		});

		progressDialog.show();

		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Could not create the account properly", R.string.feedback_toast_posting, progressDialog) {

			@Override
			protected void runGuardedDialog() throws Exception {
				// Reads and trims the fields again inside the command, giving the same values that
				// validate has just checked.
				String message = mMessage.getText().toString().trim();
				String contact = mContact.getText().toString().trim();
				Result<Boolean> result = MeijiaServices.getInstance().addFeedback(app.getAccessToken(), message, contact);
				// Only the result code is used; the Boolean payload is ignored.
				int code = result.getCode();
				if (code == 0) {
					shortToast(R.string.feedback_toast_success);
					atomicBoolean.set(true);
				} else {
					shortToast(R.string.feedback_toast_error);
					Log.e(TAG, "error code:" + code);
				}
				// Posted to the UI thread because the command body runs outside it; the dismissal
				// then triggers the listener above.
				FeedBackActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});

			}
		});
	}

	/**
	 * Checks the message first and reports only the first empty field. For example, a message of
	 * only spaces trims to empty, shows the message toast and never reaches the contact check.
	 */
	private boolean validate() {
		boolean success = false;
		String message = mMessage.getText().toString().trim();
		String contact = mContact.getText().toString().trim();
		if (StringUtils.isEmpty(message)) {
			shortToast(R.string.feedback_toast_not_empty);
		} else if (StringUtils.isEmpty(contact)) {
			shortToast(R.string.feedback_contact_toast_not_empty);
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * Both overrides route through ToastHelper with LENGTH_SHORT; they are called from the command
	 * body as well as from the UI thread.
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
