/*
 * Binds a mobile number to the signed-in account in two steps: sendVerifyCode asks the server to
 * send a code to the number, then bindMobile submits the number together with the code.
 * onRetrieveDisplayObjects sets up the views, the button listeners, the not-empty check on the
 * number and an SMS broadcast receiver that is given the code field. A successful send starts a
 * countdown driven by the handler, which keeps the resend button disabled until it reaches zero. A
 * successful bind returns RESULT_OK with the number. onDestroy stops the countdown and unregisters
 * the receiver.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lanvevo.meijia.service.SmsReceiver;
import com.lanvevo.meijia.utils.MobclickUtils;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.util.concurrent.atomic.AtomicBoolean;

public class BindMobileActivity extends BaseSmartActivity implements TitleBar.TitleBarShowBackFeature,
		LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy {

	protected static final String TAG = AccountBindActivity.class.getSimpleName();

	private TitleBarAttributes mTitleBar;

	private Button mSave;
	private EditText mMobileEt;
	private TextView mBindQQStatus;
	private TextView mBindweiboStatus;
	private Button mRefreshCheckCode;
	private EditText mVerifyCode;
	private SmsReceiver smsReceiver;
	private Form mForm;
    /**
     * Seconds left before the code can be requested again; reset to 60 whenever a countdown
     * starts.
     */
    private int recLen = 60;  
	private FamilySocialApplication app;

    /**
     * The Handler is created during construction on the main thread, so its messages are handled
     * there even when sendMessageDelayed is called from the worker thread in sendVerifyCode.
     */
    final Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            // Each what=1 message is one tick: for example, the first tick, one second after the
            // start, turns 60 into 59 and shows 59 on the disabled button.
            case 1:  
            	//每秒执行一次，倒计时  
            	recLen --;
            	mRefreshCheckCode.setText(getString(R.string.str_refresh_check_code_countdown, recLen));
            	mRefreshCheckCode.setEnabled(false);
                // While time remains, the next tick is queued one second later, so about 60 ticks
                // pass before recLen hits 0.
                if (recLen > 0) {  
                    //重新发送消息  
                    Message message = handler.obtainMessage(1);    
                    handler.sendMessageDelayed(message, 1000);  
                } else {
                	// At zero the original label comes back and the button is enabled, ending the
                	// chain because no further message is queued.
                	mRefreshCheckCode.setText(getString(R.string.str_bt_refresh_verification_code));
                	mRefreshCheckCode.setEnabled(true);
                }
                break;  
            }  
            super.handleMessage(msg);  
        }  
  
    };  

    /**
     * Resets the counter and queues the first tick one second ahead; the button is disabled only
     * when that first tick runs.
     */
    public void sendMessageDelayed() { 
        recLen = 60;
        Message message = handler.obtainMessage(1);    
        handler.sendMessageDelayed(message, 1000);  
    }
  
    /**
     * Drops any queued tick, which stops the countdown so no later tick touches the views.
     */
    public void remodMessageHandler(){
    	if (handler != null) {
    		handler.removeMessages(1);  
    	}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		// The title bar goes onto a placeholder layout first; onRetrieveDisplayObjects then swaps
		// in the bind_mobile layout.
		setContentView(R.layout.empty_list_view);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.str_account_bind_phone_title));
		
		super.onCreate(savedInstanceState);
		// Only the application is looked up here; the views are found in onRetrieveDisplayObjects,
		// which super.onCreate leads to.
		app = (FamilySocialApplication) getApplication();
	}

	@Override
	public void onRetrieveDisplayObjects() {
		// Everything that depends on the bind_mobile views (listeners, the form, the SMS receiver)
		// is set up here, right after the layout is installed.
		setContentView(getLayoutInflater().inflate(R.layout.bind_mobile, null));
		
		//验证码按钮
		mRefreshCheckCode = (Button) findViewById(R.id.bt_refresh);
		//手机号
		mMobileEt = (EditText) findViewById(R.id.et_mobile);
		//校验码EditText
		mVerifyCode = (EditText) findViewById(R.id.et_checkcode);
		
		//注册短信广播(以自动获取验证码)
        smsReceiver = new SmsReceiver(mVerifyCode);
        // The receiver listens for the SMS received broadcast and is handed the code field so it
        // can fill it in.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");  
        intentFilter.addCategory(Intent.CATEGORY_LAUNCHER);  
        // This registration is undone in onDestroy; both happen once per activity instance.
        registerReceiver(smsReceiver, intentFilter); 
        
		mSave = (Button) findViewById(R.id.footerButton1);
		mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Binding skips the form check and sends the trimmed number with whatever code was
				// typed, even an empty one.
				String vc = mVerifyCode.getText().toString();
				final String mobile = mMobileEt.getText().toString().trim();
				
				//网络调用校验手机号
				bindMobile(vc, mobile);
			}
		});
		
		mRefreshCheckCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A code is requested only when the number is non-empty. This number is not
				// trimmed, unlike the one used when binding.
				if (mForm.validate()) {
					String mobile = mMobileEt.getText().toString();
					//网络调用获取验证码
					sendVerifyCode(mobile);					
				}
			}
		});
		
		//手机号非空检验
		mForm = new Form();
		// The form is built after the listeners that use it, which is enough because they read
		// mForm only when clicked.
		Validate mobileFormat = new Validate(mMobileEt);
		mobileFormat.addValidator(new NotEmptyValidator(this, R.string.valid_mobile_not_empty));
		mForm.addValidates(mobileFormat);
	}

	@Override
	public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
		// Nothing to do
	}

	@Override
	public void onFulfillDisplayObjects() {

	}

	@Override
	public void onSynchronizeDisplayObjects() {
		// Nothing to do
	}

	/**
	 * Requests a verification code for the number. The dialog is cleared as soon as the call
	 * returns; a zero code starts the resend countdown, and other codes only produce a toast.
	 */
	protected void sendVerifyCode(final String mobile) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.dialog_msg_send_modify_pwd));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		final AtomicBoolean succeeded = new AtomicBoolean(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (succeeded.get()) {
					BindMobileActivity.this.finish();
				}
			}
		});
		
		progressDialog.show();
		SmartCommands.execute(
				new SmartCommands.DialogGuardedCommand(BindMobileActivity.this, "Could not create the account properly",
						R.string.dialog_msg_send_valid_email, progressDialog) {

					@Override
					protected void runGuardedDialog() throws Exception {
						MeijiaServices mobileServices = MeijiaServices.getInstance();
						Result<Boolean> result = mobileServices.sendVerifyCode(mobile);
						
						// The dismiss is posted before the result is examined, so the dialog
						// closes whatever the outcome, and the toasts follow from the worker
						// thread.
						BindMobileActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
							}
						});
						
						if (result.getCode() == 0) {
							// Started from the worker thread; the delayed message still runs on
							// the main thread through the handler.
							sendMessageDelayed();
							ToastHelper.get().toast(BindMobileActivity.this,
									getString(R.string.validation_code_receive_success), Toast.LENGTH_SHORT);
						} else {
							// 1013 shows the already-bound message and 1014 the send-limit
							// message; any other code is logged and gets a generic failure toast.
							if (1013 == result.getCode()) {
								//如果手机号码已经存在
								ToastHelper.get().toast(BindMobileActivity.this,
										getString(R.string.mobile_has_binded), Toast.LENGTH_SHORT);
							} else if (1014 == result.getCode()) {
								ToastHelper.get().toast(BindMobileActivity.this,
										getString(R.string.validation_code_send_limit), Toast.LENGTH_SHORT);
							}else {
								Log.d(TAG, "bind error.   errorcode:" + result.getCode());
								ToastHelper.get().toast(BindMobileActivity.this, 
										getString(R.string.send_verify_code_failed),
										Toast.LENGTH_SHORT);
							}
						}

					}

				});
	}
	
	/**
	 * Submits the number and code with the access token. The flag is set only on a zero code, and
	 * the dialog is dismissed afterwards, so the dismiss listener decides whether to finish.
	 */
	protected void bindMobile(final String verifyCode, final String mobile) {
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
					// The launch intent is reused as the result, with a boolean bind status and
					// the trimmed number that was submitted.
					intent.putExtra("bindstatus", true);
					intent.putExtra("bindmobile", mobile);
					BindMobileActivity.this.setResult(Activity.RESULT_OK, intent);
					BindMobileActivity.this.finish();
				}
			}
		});
		
		progressDialog.show();
		SmartCommands.execute(
				new SmartCommands.DialogGuardedCommand(BindMobileActivity.this, "Could not create the account properly",
						R.string.dialog_msg_send_modify_pwd, progressDialog) {
					
					@Override
					protected void runGuardedDialog() throws Exception {
						MeijiaServices mobileServices = MeijiaServices.getInstance();
						Result<Boolean> result = mobileServices.verifyMobile(mobile, verifyCode, app.getAccessToken());
						
						if (result.getCode() == 0) {
							ToastHelper.get().toast(BindMobileActivity.this,
									getString(R.string.mobile_bind_success), Toast.LENGTH_SHORT);
							succeeded.set(true);
						} else {
							// 1018 gets the check-code-failed message; any other non-zero code is
							// logged and shown as a bind failure, and the screen stays open.
							if (result.getCode() == 1018) {
								//校验码不正确
								ToastHelper.get().toast(BindMobileActivity.this,
										getString(R.string.mobile_bind_check_code_failed),
										Toast.LENGTH_SHORT);
							} else {
								Log.d(TAG, "bind error.   errorcode:" + result.getCode());
								ToastHelper.get().toast(BindMobileActivity.this, 
										getString(R.string.mobile_bind_fail),
										Toast.LENGTH_SHORT);
							}
						}
						// Posted after the flag is set, so the dismiss listener sees the result.
						BindMobileActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
							}
						});
					}
					
				});
	}
	
	
	/**
	 * Teardown pairs with setup: pending countdown ticks are removed and the SMS receiver
	 * registered in onRetrieveDisplayObjects is unregistered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//清除倒计时消息
		remodMessageHandler();
		//取消注册短信获取的BroadcastReceiver
		unregisterReceiver(smsReceiver);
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
