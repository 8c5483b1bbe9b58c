/*
 * Lets the user change their nickname: the current one arrives in the launching intent and is
 * shown in a text field. On save, a non-empty value is sent to the user service in a background
 * command while a modal progress dialog is up. Success and failure are both reported by toast.
 * Only on success does the dialog's dismissal hand the new nickname back as the activity result
 * and close the screen.
 */
package com.lanvevo.meijia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.util.concurrent.atomic.AtomicBoolean;

public class EditNickNameActivity extends BaseSmartActivity implements TitleBar.TitleBarShowBackFeature, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy {
	// TAG
	protected final static String TAG = EditNickNameActivity.class.getSimpleName();
	private FamilySocialApplication app;
	private EditText mNickNameEt;
	private Button mSave;
	private Form mForm;
	private String mNickName;
	private String mId;
	private TitleBarAttributes mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		// A placeholder layout that the title bar is installed against; onRetrieveDisplayObjects
		// later swaps in the edit layout.
		setContentView(R.layout.empty_list_view);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(this.getString(R.string.change_nick_name));
		super.onCreate(savedInstanceState);
		// Looked up only after super.onCreate, because the layout holding these views is set in
		// onRetrieveDisplayObjects during the lifecycle that call starts.
		mNickNameEt = (EditText) findViewById(R.id.et_edit_nickname);

		mSave = (Button) findViewById(R.id.footerButton1);

		app = (FamilySocialApplication) getApplication();
		Intent intent = getIntent();
		// Either extra may be absent and so be null; mId is passed unchanged to modifyUser.
		mNickName = intent.getStringExtra("nickname");
		mId = intent.getStringExtra("id");
		// The form blocks saving while the field is empty and shows the not-empty message from the
		// string resource.
		mForm = new Form();
		Validate nicknameValidate = new Validate(mNickNameEt);
		nicknameValidate.addValidator(new NotEmptyValidator(this, R.string.valid_nickname_not_empty));
		mForm.addValidates(nicknameValidate);

		mSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mForm.validate()) {
					updateMember(mNickNameEt.getText().toString());
				}
			}
		});
	}

	@Override
	public void onRetrieveDisplayObjects() {
		setContentView(getLayoutInflater().inflate(R.layout.edit_user_nickname, null));
	}

	@Override
	public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
	}

	@Override
	public void onSynchronizeDisplayObjects() {
	}

	@Override
	public void onFulfillDisplayObjects() {
		// Pre-fills the field with the nickname read from the intent in onCreate.
		mNickNameEt.setText(mNickName);
	}

	/**
	 * Shows a progress dialog that cannot be cancelled and runs the update through SmartCommands.
	 * What happens afterwards is decided by the dialog's dismiss listener, not by the caller.
	 */
	protected void updateMember(final String nickName) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getString(R.string.dialog_msg_send_modify_pwd));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		// Success flag written by the command body and read in onDismiss. It stays false on any
		// non-zero code, so a failed save leaves the user on the screen to try again.
		final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (atomicBoolean.get()) {
					Intent mIntent = new Intent();
					// Returned under the same "nickname" key the caller used to pass the old value
					// in.
					mIntent.putExtra("nickname", mNickNameEt.getText().toString());
					EditNickNameActivity.this.setResult(RESULT_OK, mIntent);
					EditNickNameActivity.this.finish();
				}
			}
		});

		progressDialog.show();

		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Could not create the account properly", R.string.dialog_msg_send_modify_info, progressDialog) {
			@Override
			protected void runGuardedDialog() throws Exception {
				MeijiaServices meijiaServices = MeijiaServices.getInstance();
				// Only the nickname, the app's access token and mId are sent; every other argument
				// is null.
				Result<UserInfo> result = meijiaServices.modifyUser(null, nickName, null, null, null, null, app.getAccessToken(), mId, null);
				// Code 0 means success; any other code is logged, and 1002 gets its own toast
				// message.
				if (result.getCode() != 0) {
					Log.e(TAG, "post failed. errror code:" + result.getCode());
					if (result.getCode() == 1002) {
						ToastHelper.get().toast(EditNickNameActivity.this, getString(R.string.toast_msg_old_pwd_error), Toast.LENGTH_SHORT);
					} else {
						ToastHelper.get().toast(EditNickNameActivity.this, getString(R.string.dialog_msg_modify_userinfo_failed), Toast.LENGTH_SHORT);
					}
				} else {
					ToastHelper.get().toast(EditNickNameActivity.this, getString(R.string.toast_msg_modify_userinfo_success), Toast.LENGTH_SHORT);
					atomicBoolean.set(true);
				}
				// The command body runs off the UI thread, so the dismissal, and with it the
				// decision in onDismiss, is posted back to that thread.
				EditNickNameActivity.this.runOnUiThread(new Runnable() {
					@Override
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
		// Reports page visibility to the analytics helper under the class's simple name.
		MobclickUtils.onResumePage(TAG, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickUtils.onPausePage(TAG, this);
	}
}
