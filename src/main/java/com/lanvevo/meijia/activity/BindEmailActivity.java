/*
 * Lets the signed-in user bind an email address, resend its verification mail, or unbind it,
 * depending on the "email" and "status" extras the activity was launched with. onCreate sets up
 * the email form checks and the footer button, and onFulfillDisplayObjects shapes the screen for
 * the status. A click runs either bindEmail or unBindEmail. Each shows a non-cancellable progress
 * dialog, calls the service inside a SmartCommands command, records success in an AtomicBoolean
 * and then dismisses the dialog on the UI thread. When the dismiss listener sees success, it
 * returns RESULT_OK with the updated status (and email) and finishes.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.BaseSmartActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.UserInfo;
import com.lanvevo.meijia.utils.MobclickUtils;
import com.lanvevo.meijia.utils.StringUtils;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.EmailValidator;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.util.concurrent.atomic.AtomicBoolean;

public class BindEmailActivity extends BaseSmartActivity implements TitleBar.TitleBarShowBackFeature,
		LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy {

	protected static final String TAG = AccountBindActivity.class.getSimpleName();

	private TitleBarAttributes mTitleBar;

	private Button mSave;
	private EditText mEmailEt;
	private TextView mBindEmailExplain;
	/**
	 * Both start from the launch intent and may be null; a successful server call overwrites them,
	 * and they are sent back in the result intent.
	 */
	private String mEmail;
	private String mStatus;
	
	private Form mForm;
	private FamilySocialApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar is installed on a placeholder layout before super.onCreate;
		// onRetrieveDisplayObjects later replaces the content view with the bind_email layout.
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		setContentView(R.layout.empty_list_view);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.str_account_bind_email_title));

		super.onCreate(savedInstanceState);
		// These ids belong to the bind_email layout, so the lookups must come after
		// super.onCreate, which leads to onRetrieveDisplayObjects setting that layout.
		mEmailEt = (EditText) findViewById(R.id.et_bind_email);
		mBindEmailExplain = (TextView) findViewById(R.id.tv_bind_email_explain);
		mSave = (Button) findViewById(R.id.footerButton1);
		app = (FamilySocialApplication) getApplication();
		Intent intent = getIntent();
		mEmail = intent.getStringExtra("email");
		mStatus = intent.getStringExtra("status");
		// The email field must be non-empty and then pass the email format check; the form shows
		// the matching string resource when a check fails.
		mForm = new Form();
		
		Validate emailFormat = new Validate(mEmailEt);
		EmailValidator mailVal = new EmailValidator(this, R.string.valid_email_format_error);
		emailFormat.addValidator(new NotEmptyValidator(this, R.string.valid_email_not_empty));
		emailFormat.addValidator(mailVal);
		mForm.addValidates(emailFormat);
	
			mSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Status "3" turns the button into unbind; any other value, including null
					// when the extra is missing, binds the typed address. Both paths validate
					// first, so the prefilled address in the disabled field must still pass the
					// checks before unbinding.
					if (!"3".equals(mStatus)) {
						if (mForm.validate()) {
							bindEmail(app.getCurUserId(), mEmailEt.getText().toString());
						}
					} else {
						if (mForm.validate()) {
							unBindEmail();	
						}
					}
					
				}
			});
	}

	@Override
	public void onRetrieveDisplayObjects() {
		setContentView(getLayoutInflater().inflate(R.layout.bind_email, null));
	}

	@Override
	public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
		// Nothing to do
	}

	@Override
	public void onFulfillDisplayObjects() {
		// Prefills the field only when an email was passed in, so an empty or missing extra leaves
		// the field blank.
		if (!StringUtils.isEmpty(mEmail)) {
			mEmailEt.setText(mEmail);
		}
		
		// Status "2" shows a red notice that the address is not yet verified and relabels the
		// button to resend the verification mail.
		if ("2".equals(mStatus)) {
			mBindEmailExplain.setTextColor(Color.RED);
			mBindEmailExplain.setText("该邮箱还未验证，请登录你的邮箱查收邮件并进行验证.");
			mSave.setText("重新发送验证邮件");
		} else if ("3".equals(mStatus)) {
			mBindEmailExplain.setText("解绑后将不能通过邮箱登录.");
			mEmailEt.setEnabled(false);
			mSave.setText("解除绑定");
		}
	}

	@Override
	public void onSynchronizeDisplayObjects() {
		// Nothing to do
	}

	protected void bindEmail(final String userId, final String email) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.dialog_msg_send_modify_pwd));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// Set on the worker thread and read in the dismiss listener on the UI thread; only a zero
		// result code sets it.
		final AtomicBoolean succeeded = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (succeeded.get()) {
					//带参数返回
					Intent intent = getIntent();
					// The launch intent is reused as the result, carrying the status and email
					// copied from the server response.
					intent.putExtra("bindstatus", mStatus);
					intent.putExtra("bindemail", mEmail);
					BindEmailActivity.this.setResult(Activity.RESULT_OK, intent);
					BindEmailActivity.this.finish();
				}
			}
		});

		progressDialog.show();
		SmartCommands.execute(
				new SmartCommands.DialogGuardedCommand(BindEmailActivity.this, "Could not create the account properly",
						R.string.dialog_msg_send_valid_email, progressDialog) {

					@Override
					protected void runGuardedDialog() throws Exception {
						MeijiaServices mobileServices = MeijiaServices.getInstance();
						// Only the email, access token and user id are passed; every other field
						// of the modify request is null.
						Result<UserInfo> result = mobileServices.modifyUser(null, null,
								email, null, null, null, app.getAccessToken(), userId, null);
						
						// Code 0 means success: the status and email from the returned user
						// replace the local fields before the flag is set.
						if (result.getCode() == 0) {
							ToastHelper.get().toast(BindEmailActivity.this,
									"验证邮件已发送，请尽快登录邮箱验证.", Toast.LENGTH_SHORT);
							mStatus = result.getData().emailStatus;
							//成功绑定邮箱
							mEmail = result.getData().email;
							succeeded.set(true);
						} else {
							// 1012 and 1014 get their own toasts (address already bound to another
							// account, invalid format); any other code is logged and gets a
							// generic failure toast.
							if (1012 == result.getCode()) {
								ToastHelper.get().toast(BindEmailActivity.this, "该邮箱已经被绑定过其它帐号了，请使用其它邮箱地址.",
										Toast.LENGTH_SHORT);
							} else if (1014 == result.getCode()) {
								ToastHelper.get().toast(BindEmailActivity.this, "邮箱格式无效.",
										Toast.LENGTH_SHORT);
							} else {
								Log.d(TAG, "bind error.   errorcode:" + result.getCode());
								ToastHelper.get().toast(BindEmailActivity.this, "验证邮件发送失败",
										Toast.LENGTH_SHORT);
							}
						}

						// The dismiss is posted only after the flag is decided, so the listener
						// finishes the activity on success and leaves it open on failure.
						BindEmailActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
							}
						});
					}

				});
	}
	
	/**
	 * Same dialog and flag pattern as bindEmail, but the request only needs the access token. On
	 * success the status becomes "1" and only the status is returned.
	 */
	protected void unBindEmail() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.dialog_msg_send_modify_pwd));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		final AtomicBoolean succeeded = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (succeeded.get()) {
					//带参数返回
					Intent intent = getIntent();
					intent.putExtra("bindstatus", mStatus);
					BindEmailActivity.this.setResult(Activity.RESULT_OK, intent);
					BindEmailActivity.this.finish();
				}
			}
		});

		progressDialog.show();
		SmartCommands.execute(
				new SmartCommands.DialogGuardedCommand(BindEmailActivity.this, "Could not create the account properly",
						R.string.dialog_msg_send_valid_email, progressDialog) {

					@Override
					protected void runGuardedDialog() throws Exception {
						MeijiaServices mobileServices = MeijiaServices.getInstance();
						Result<Boolean> result = mobileServices.unbindEmail(app.getAccessToken());
						
						// A non-zero code is logged and shown as a failure; the flag stays false,
						// so the screen stays open for another try.
						if (result.getCode() == 0) {
							ToastHelper.get().toast(BindEmailActivity.this,
									"邮箱解邦成功.", Toast.LENGTH_SHORT);
							//成功解绑邮箱
							mStatus = "1";
							succeeded.set(true);
						} else {
							Log.d(TAG, "bind error.   errorcode:" + result.getCode());
							ToastHelper.get().toast(BindEmailActivity.this, "邮箱解邦失败.",
									Toast.LENGTH_SHORT);
						}

						BindEmailActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
							}
						});
					}
				});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is keyed by TAG and paired with onPausePage in onPause.
		MobclickUtils.onResumePage(TAG, this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickUtils.onPausePage(TAG, this);
	}
}
