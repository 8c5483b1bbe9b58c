/*
 * Signs a user in. The activity shows the signin layout, prefills the last saved login name, and
 * runs login() when the button is clicked. login() shows a blocking progress dialog and calls
 * MeijiaServices.login inside a SmartCommands guarded command. It then dismisses the dialog on the
 * UI thread and either toasts an error picked from the result code or passes the result to the
 * static userLogin. userLogin copies the family, account, token and user id into the shared
 * FamilySocialApplication, registers the push alias and opens LanvevoMainActivity in a fresh task.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAggregate;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartActivity;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.util.concurrent.atomic.AtomicBoolean;

public class UserLoginActivity extends SmartActivity<TitleBarAggregate> implements TitleBar.TitleBarDiscarded, ActivityController.EscapeToRedirector
{
	private static final String TAG = UserLoginActivity.class.getSimpleName();
	
	// GUI Components
	private EditText mEmail;
	private EditText mPassword;
	private Button mSigninButton;
	private CheckBox mSaveLoginName;
	
	/**
	 * Assigned in onFulfillDisplayObjects, the same place the signin listener is attached, so it
	 * is set before any login can run.
	 */
	private FamilySocialApplication app;
	
	private final View.OnClickListener mSigninOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			login();
		}
	};
	
	protected void login()
	{
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.userlogin_toast_posting));
		progressDialog.setIndeterminate(true);
		// The user cannot cancel the dialog, so only the dismiss inside the command closes it.
		progressDialog.setCancelable(false);
		
		final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
               public void onDismiss(DialogInterface dialog)
               {
                  if (atomicBoolean.get() == true)
                  {
                     finish();
                  }
               }
            });
		progressDialog.show();  
		
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this,
				"Could not create the account properly", R.string.userlogin_toast_posting, progressDialog)
		{
			@Override
			protected void runGuardedDialog() throws Exception
			{
				final MeijiaServices services = MeijiaServices.getInstance();
				String email = mEmail.getText().toString().trim();
				String password = mPassword.getText().toString().trim();
				Result<FamilyCreateResult> result = services.login(email, password, (FamilySocialApplication) getApplication());
				final FamilyCreateResult fResult = result.getData();
				
				// The dismiss is posted with runOnUiThread so the dialog is touched from the UI
				// thread, and it happens on both success and failure.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d(TAG, "Dialog dismiss...");
						progressDialog.dismiss();
					}
				});
				
				// Null data means the login failed. The message starts as the generic
				// postingFailed text and is replaced only for codes 1002, 1001 and 1004, so any
				// other code, for example 1003, shows the generic text.
				if (fResult == null) {
					int resId = R.string.userlogin_toast_postingFailed;
					if (result.getCode() == 1002) {
						resId = R.string.userlogin_toast_postingpwderror;
					} else if (result.getCode() == 1001) {
						resId = R.string.userlogin_toast_postingAccountnotFound;
					} else if (result.getCode() == 1004) {
						resId = R.string.userlogin_toast_postingAccountLock;
					}
					shortToast(resId);
				} else {
					Log.d(TAG, "create Family success. token:" + fResult.getToken());
					userLogin(app, UserLoginActivity.this, fResult);
					// userLogin has just saved the login id as the signin record, so clearing it
					// must come after that call. With the box unchecked, the next visit starts
					// with an empty email field.
					if (!mSaveLoginName.isChecked()) {
						app.setSigninRecord(null);
					}
				}
					
			}
		});
	}
	
	/**
	 * Static so any activity can complete a login with a FamilyCreateResult whose family and user
	 * are non-null. The three flags clear the existing task and start LanvevoMainActivity as the
	 * root of a new one, and RESULT_OK is set on the calling activity.
	 */
	public static void  userLogin(FamilySocialApplication app, Activity activity, FamilyCreateResult fResult) {
		FamilyInfo finfo = fResult.getFamily();
		Log.d(TAG,
				"finfo.id:" + finfo.id
						+ "  finfo.picPath:" + finfo.picPath
						+ "  loginId:" + fResult.getUser().loginId
						+ "  userId:" + fResult.getUser().id);
		app.setCurFamily(finfo.id, finfo.name, finfo.picPath, finfo.createTime, finfo.marriedDate);
		app.setUserAccount(fResult.getUser().loginId);
		app.setUserToken(fResult.getToken());
		app.setUserId(fResult.getUser().id);
		
		app.setSigninRecord(fResult.getUser().loginId);
		JPushInterface.setAliasAndTags(activity, fResult.getUser().id, null);
			
		Intent homeIntent = new Intent(activity, LanvevoMainActivity.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(homeIntent);
		activity.setResult(Activity.RESULT_OK);
	}
	
	@Override
	public void onFulfillDisplayObjects()
	{
		// requestWindowFeature must come before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.signin);
		
		/* Gets various display objects. */
		mEmail = (EditText) findViewById(R.id.email);
		mPassword = (EditText) findViewById(R.id.password);
		
		mSigninButton = (Button) findViewById(R.id.signinButton);
		mSigninButton.setOnClickListener(mSigninOnClickListener);
		
		mSaveLoginName = (CheckBox) findViewById(R.id.saveLoginName);
		
		app = (FamilySocialApplication) getApplicationContext();
		
		// A non-empty saved name fills the email field and checks the box, so leaving the box
		// checked keeps the name for the next visit.
		String login = app.getSigninRecord();
		if (!StringUtils.isEmpty(login)) {
			mEmail.setText(login);
			mSaveLoginName.setChecked(true);
		}
	}
	
	@Override
	public void onRetrieveDisplayObjects()
	{
	}

	@Override
	public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
	{
	}

	@Override
	public void onSynchronizeDisplayObjects()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	protected void shortToast(int text)
	{
		ToastHelper.get().toast(this, getString(text), Toast.LENGTH_SHORT);
	}

	protected void shortToast(String text)
	{
		ToastHelper.get().toast(this, text, Toast.LENGTH_SHORT);
	}
	

}
