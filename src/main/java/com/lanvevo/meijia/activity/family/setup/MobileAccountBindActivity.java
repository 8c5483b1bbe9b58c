/*
 * Drives a two-step mobile-account flow: an account-info panel and a validation-code panel,
 * swapped by an ordered mode enum. Every server call follows the same pattern: show a
 * non-cancelable progress dialog, run the request on a worker through SmartCommands, record
 * success in an AtomicBoolean, then dismiss the dialog on the UI thread. The dialog's dismiss
 * listener reads that flag and does the follow-up step, such as advancing the mode, restarting the
 * fragment's timer or opening FamilySetupActivity. An SMS receiver is registered in onCreate and
 * unregistered in onDestroy, and it is handed the validation-code field.
 */
package com.lanvevo.meijia.activity.family.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.StartActivity;
import com.lanvevo.meijia.activity.common.LanvevoFragmentActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.service.SmsReceiver;
import com.lanvevo.meijia.utils.Log;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hosts the account-info and validation-code fragments, and keeps the current mode plus the SMS
 * receiver for the activity's lifetime.
 */
public class MobileAccountBindActivity extends LanvevoFragmentActivity implements TitleBar.TitleBarShowBackFeature, ActivityController.EscapeToRedirector {
	
	/**
	 * Starts at START, which has no panel, so onCreate must call goToNextMode once before anything
	 * is visible.
	 */
	private Mode mCurrentMode = Mode.START;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so the two calls stay
	 * paired for each activity instance.
	 */
	private SmsReceiver smsReceiver;
	
	protected static final String TAG = MobileAccountBindActivity.class.getSimpleName();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Map controls
		mConAccountInfo = findViewById(R.id.conAccountInfo);
		mConValidationCode = findViewById(R.id.conValidationCode);
		
		getAccountInfoFragment();
		getValidationCodeFragment();
		
		// Move from START to the first visible mode
		goToNextMode();
		
		IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		smsFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// The receiver gets the validation-code EditText now, and onResume passes it again on
		// every resume.
		smsReceiver = new SmsReceiver(this.getValidationCodeFragment().getValidationCode());
		registerReceiver(smsReceiver, smsFilter);
	}

	@Override
	public void goToNextMode() {
		Mode lastMode = mCurrentMode;
		// Moves by enum ordinal, so the order of declarations in Mode is the order of screens. For
		// example, START (0) becomes ACCOUNT_INFO (1); from VALIDATE_CODE (2) the index 3 is not
		// below 3, so the call does nothing.
		int maxIndex = Mode.values().length;
		int currentIndex = mCurrentMode.ordinal() + 1;
		
		if (currentIndex < maxIndex) {
			mCurrentMode = Mode.values()[currentIndex];
			updateMode(lastMode, mCurrentMode);
		}
	}

	@Override
	public void goToPreviousMode() {
		// Back from the first visible panel closes the activity; from VALIDATE_CODE the ordinal
		// steps down from 2 to 1 and the account-info panel is shown again.
		if (mCurrentMode == Mode.ACCOUNT_INFO) {
			finish();
		} else  {
			Mode lastMode = mCurrentMode;
			int maxIndex = Mode.values().length;
			int currentIndex = mCurrentMode.ordinal() - 1;
			
			if (currentIndex <= maxIndex) {
				mCurrentMode = Mode.values()[currentIndex];
				updateMode(lastMode, mCurrentMode);
			}
		}
	}
	
	protected void sendVerifyCode(final String mobile, final EditText view) {
		final ProgressDialog progressDialog = new ProgressDialog(MobileAccountBindActivity.this);
		progressDialog.setMessage(getString(R.string.common_press_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// The flag is set on the worker thread and read in the dismiss listener on the UI thread,
		// so an atomic is used for cross-thread visibility.
		final AtomicBoolean succeeded = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (succeeded.get() == true) {
					goToNextMode();
				}
			}
		});
		
		progressDialog.show();
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(MobileAccountBindActivity.this, "Could not create the account properly", R.string.common_press_wait, progressDialog) {
	
			@Override
			protected void runGuardedDialog() throws Exception {
				final MeijiaServices mservice = MeijiaServices.getInstance();
				final Result<Boolean> ret = mservice.sendVerifyCode(mobile);
				
				// Only code 0 advances to the next mode. Code 1013 puts the mobile_exist error on
				// the field, and other codes only toast, so the user stays on the current panel.
				if (ret.getCode() == 0) {
					succeeded.set(true);
				} else if (1013 == ret.getCode()) {
					MobileAccountBindActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							view.requestFocus();
							view.setError(MobileAccountBindActivity.this.getResources().getString(R.string.mobile_exist));
						}
					});
					
				} else if (1014 == ret.getCode()){
					
					ToastHelper.get().toast(MobileAccountBindActivity.this, "发送太频繁，请稍后重试", Toast.LENGTH_SHORT);
				} else {
					Log.d(TAG, "bind error.   errorcode:"+ret.getCode());
					
					ToastHelper.get().toast(MobileAccountBindActivity.this, "获取验证码失败", Toast.LENGTH_SHORT);
				}
				// Dismissal runs after every branch, which fires the listener above; the flag
				// decides whether the mode changes.
				MobileAccountBindActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
					}
				});
			}});
	}
	
	/**
	 * Static so the validation-code fragment can trigger a resend with any activity. On success it
	 * restarts the fragment's delayed message instead of changing mode.
	 */
	public static void reSendVerifyCode(final ValidationCodeFragment fragment, final Activity activity, final String mobile, final EditText view) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.common_press_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		
		final AtomicBoolean succeeded = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (succeeded.get() == true) {
					fragment.sendMessageDelayed();
				}
			}
		});
		
		progressDialog.show();
		
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(activity, "Could not create the account properly", R.string.common_press_wait, progressDialog) {
	
			@Override
			protected void runGuardedDialog() throws Exception {
				final MeijiaServices mservice = MeijiaServices.getInstance();
				final Result<Boolean> ret = mservice.sendVerifyCode(mobile);
				
				if (ret.getCode() == 0) {
					succeeded.set(true);
				} else if (1013 == ret.getCode()) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							view.requestFocus();
							view.setError(activity.getString(R.string.mobile_exist));
						}
					});
					
				} else if (1014 == ret.getCode()){
					
					ToastHelper.get().toast(activity, "发送太频繁，请休息后重试", Toast.LENGTH_SHORT);
				} else {
					Log.d(TAG, "bind error.   errorcode:"+ret.getCode());
					ToastHelper.get().toast(activity, "验证码不正确", Toast.LENGTH_SHORT);
				}
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}});
	}
	
	/**
	 * Logs in with an existing account and binds it to socialAccount; on a user result it hands
	 * off to StartActivity.userLogin.
	 */
	public void bindJialuAccount(final String loginId, final String password) {
	    
	    final ProgressDialog progressDialog = new ProgressDialog(MobileAccountBindActivity.this);
        progressDialog.setMessage(getString(R.string.userlogin_toast_posting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        
        final AtomicBoolean succeeded = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (succeeded.get() == true) {
                    finish();
                }
            }
        });
		
		progressDialog.show();
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(MobileAccountBindActivity.this, "Could not create the account properly", R.string.userlogin_toast_posting, progressDialog) {
	
			@Override
			protected void runGuardedDialog() throws Exception {
			    final Result<FamilyCreateResult> ret = MeijiaServices.getInstance().loginAndbindSocialAccount(socialAccount, loginId, password, ((FamilySocialApplication) getApplication()).getImei());
			    final FamilyCreateResult user = ret.getData();
			    
			    // The dialog is dismissed before the result is examined, so the listener runs on
			    // every outcome, including errors.
			    MobileAccountBindActivity.this.runOnUiThread(new Runnable() {
			        public void run() {
			            progressDialog.dismiss();
			        }
			    });
			    
			    // A null data object is treated as failure, and the code picks the message: 1002,
			    // 1001 and 1004 each map to their own string, and anything else uses
			    // postingFailed.
			    if (user == null) { // 失败(可能是帐号或密码错误, 或网络错误)
			        int errResId = R.string.userlogin_toast_postingFailed;
			        if (ret.getCode() == 1002) {
                        errResId = R.string.userlogin_toast_postingpwderror;
                    } else if (ret.getCode() == 1001) {
                        errResId = R.string.bind_toast_postingAccountnotFound;
                    } else if (ret.getCode() == 1004) {
                        errResId = R.string.userlogin_toast_postingAccountLock;
                    }
			        shortToast(errResId);
			        return;
			        
			    } else {
			        Log.d(TAG, "create Family success.");
			        StartActivity.userLogin(app, MobileAccountBindActivity.this, user, null);
			    }
			    
			    
			}});
	}
	
	
	/**
	 * Declaration order is the navigation order used by goToNextMode and goToPreviousMode.
	 */
	private enum Mode {
		START,
		ACCOUNT_INFO,
		VALIDATE_CODE
	}
	
	/**
	 * Shows exactly one container for each visible mode and sets the matching title; START changes
	 * nothing.
	 */
	private void updateMode(Mode lastMode, Mode curMode) {
		switch (curMode) {
		case START:
			break;
		case ACCOUNT_INFO:
			mConAccountInfo.setVisibility(View.VISIBLE);
			mConValidationCode.setVisibility(View.GONE);
			
			if(mTitleBar != null) {
				mTitleBar.setTitle(getString(R.string.family_setup_title_accountInfo));
			}
			
			// onPageStart and onPageEnd are called back to back, so each switch records a page
			// view.
			MobclickAgent.onPageStart(TAG+"-MobileAccount");
			MobclickAgent.onPageEnd(TAG+"-MobileAccount");
			break;
		case VALIDATE_CODE:
			// The mobile passed to the validation fragment is read from the account-info field at
			// the moment of the switch.
			getValidationCodeFragment().sendMessageDelayed();
			getValidationCodeFragment().setMobile(getAccountInfoFragment().getmEdtEmail().getText().toString());
            mConValidationCode.setVisibility(View.VISIBLE); // 验证码界面
            mConAccountInfo.setVisibility(View.GONE);
            
            if(mTitleBar != null) {
                mTitleBar.setTitle(getString(R.string.title_check_mobile));
            }
            
            MobclickAgent.onPageStart(TAG+"-ValidationCode");
			MobclickAgent.onPageEnd(TAG+"-ValidationCode");
			break;
		}
	}
	
	/**
	 * Posts an error onto an EditText from the worker thread, via runOnUiThread, and moves focus
	 * to it.
	 */
	class ShowMsg implements Runnable {

		private EditText view;
		private String msg;
		
		public ShowMsg(EditText view, String msg) {
			this.view = view;
			this.msg = msg;
		}
		
		@Override
		public void run() {
			view.requestFocus();
			view.setError(msg);
		}
		
		
		
	}
	
	/**
	 * First step of the flow: asks whether the mobile is known, and if it is not, sends a verify
	 * code in the same background task. Only a successful send sets the flag, so only then does
	 * the listener advance to VALIDATE_CODE.
	 */
	protected void checkMobile(final String mobile,final EditText view) {
		final ProgressDialog dialog =  new  ProgressDialog(MobileAccountBindActivity.this); 
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.valid_mobile_exist));
		final AtomicBoolean succeeded = new AtomicBoolean(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (succeeded.get() == true) {
					dialog.dismiss();
					goToNextMode();
				}
			}
		});
		dialog.show();
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(MobileAccountBindActivity.this, "Could not create the account properly", R.string.valid_mobile_exist, dialog) {
	
			@Override
			protected void runGuardedDialog() throws Exception {
				final MeijiaServices mservice = MeijiaServices.getInstance();
				final Result<Boolean> ret = mservice.checkMobile(mobile);
				// Code 0 means the lookup ran, and the data then decides the outcome: true is
				// shown as mobile_exist on the field. A non-zero send result shows
				// send_verify_code_failed instead.
				if (ret.getCode() == 0) {
					//如果存在
					String msg = getResources().getString(R.string.mobile_exist);
					boolean error = false;
					if (ret.getData()) {
						error = true;
						msg = getString(R.string.mobile_exist);
					} else {
						final Result<Boolean> result = mservice.sendVerifyCode(mobile);
						succeeded.set(result.getCode() == 0);
						if (result.getCode() != 0) {
							//错误
							Log.e(TAG, "error code:"+result.getCode());
							error = true;
							msg = getString(R.string.send_verify_code_failed);
						}
					}
					
					if (error) {
						MobileAccountBindActivity.this.runOnUiThread(new ShowMsg(view, msg));
					}
					
					
					
				}else if (1018 == ret.getCode()) {
					
					// A lookup returning 1018 shows a hard-coded message on the field; any other
					// non-zero code shows common_sys_error.
					MobileAccountBindActivity.this.runOnUiThread(new ShowMsg(view, "验证码不正确."));
					
					
				} else {
					Log.d(TAG, "error code:"+ret.getCode());
					MobileAccountBindActivity.this.runOnUiThread(new ShowMsg(view, getString(R.string.common_sys_error)));
				}
			}});
	}
	
	/**
	 * Final step: sends the code with the mobile and the app's access token. On code 0 the dismiss
	 * listener starts FamilySetupActivity with the mobile under the "account" extra.
	 */
	protected void verifyMobile(final String verifyCode, final String mobile,final EditText view) {
		
		final ProgressDialog progressDialog = new ProgressDialog(MobileAccountBindActivity.this);
		progressDialog.setMessage(getString(R.string.common_press_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		final AtomicBoolean succeeded = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (succeeded.get() == true) {
					Intent i = new Intent(MobileAccountBindActivity.this, FamilySetupActivity.class);
					i.putExtra("account", mobile);
					startActivity(i);
				}
			}
		});
		
		progressDialog.show();
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(MobileAccountBindActivity.this, "Could not create the account properly", R.string.common_press_wait, progressDialog) {
	
			@Override
			protected void runGuardedDialog() throws Exception {
				final MeijiaServices mservice = MeijiaServices.getInstance();
				final Result<Boolean> ret = mservice.verifyMobile(mobile, verifyCode, app.getAccessToken());
				
				if (ret.getCode() == 0) {
					succeeded.set(true);
				} else if (1013 == ret.getCode()) {
					MobileAccountBindActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							
							view.requestFocus();
							view.setError(getString(R.string.mobile_exist));
						}
					});
				} else if (1014 == ret.getCode()){
					
					ToastHelper.get().toast(MobileAccountBindActivity.this, "校验码发送太频繁.", Toast.LENGTH_SHORT);
				} else if (1018 == ret.getCode()){
					ToastHelper.get().toast(MobileAccountBindActivity.this, "验证码错误.", Toast.LENGTH_SHORT);
					// After a 1018 result, the fragment's refresh control is enabled again on the
					// UI thread so another code can be requested.
					MobileAccountBindActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							getValidationCodeFragment().getmRefresh().setEnabled(true);
						}
					});
					
				} else {
					Log.d(TAG, "   errorcode:"+ret.getCode());
					ToastHelper.get().toast(MobileAccountBindActivity.this, getString(R.string.send_verify_code_failed), Toast.LENGTH_SHORT);
				}
				
				// Runs after every branch so the dialog never stays up; the success flag is
				// already set by then.
				MobileAccountBindActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
					}
				});
			}});
	}
	

	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the fragment's pending handler messages and unregisters the receiver that
		// onCreate registered.
		getValidationCodeFragment().remodMessageHandler();
		unregisterReceiver(smsReceiver);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Hands the receiver the current validation-code field again on each resume, alongside the
        // analytics resume call.
        smsReceiver.setView(this.getValidationCodeFragment().getValidationCode());
        MobclickAgent.onResume(this);

    }
	
	/**
	 * Pairs with MobclickAgent.onResume for session tracking.
	 */
	@Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
