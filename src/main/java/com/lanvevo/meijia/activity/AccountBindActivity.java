/*
 * Shows which sign-in methods are linked to the current account (Weibo, QQ, phone, email and
 * password) and lets the user link or unlink each one. onCreate builds the title bar and finds the
 * views. The droid4me lifecycle then calls onRetrieveBusinessObjects to load the account, and
 * onFulfillDisplayObjects fills the labels and installs the click listeners. mLoginAccount, bindQQ
 * and bindWeibo are shared by those listeners, by the SDK auth callbacks and by onActivityResult,
 * which applies what the sub-screens return. Server calls for binding and unbinding run through
 * SmartCommands, and their outcomes are posted back with runOnUiThread.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.BaseSmartActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.LoginAccount;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.SocialAccount;
import com.lanvevo.meijia.model.UserAuth;
import com.lanvevo.meijia.utils.Constants.AuthType;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.MobclickUtils;
import com.lanvevo.meijia.utils.RequestCode;
import com.lanvevo.meijia.utils.StringUtils;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing BusinessObjectsRetrievalAsynchronousPolicy tells droid4me to run
 * onRetrieveBusinessObjects off the UI thread, which is why that method posts its final
 * hideProgressBar through runOnUiThread.
 */
public class AccountBindActivity extends BaseSmartActivity implements TitleBar.TitleBarShowBackFeature,
		LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy {

	/**
	 * Used both as the log tag and as the page name passed to MobclickUtils in onResume and
	 * onPause.
	 */
	protected static final String TAG = AccountBindActivity.class
			.getSimpleName();

	private TitleBarAttributes mTitleBar;
	private RelativeLayout mBindWeiboLayout;
	private RelativeLayout mBindQQLayout;
	private RelativeLayout mBindPhoneLayout;
	private RelativeLayout mBindEmailLayout;
	private RelativeLayout mBindPwdLayout;
	private TextView mBindweiboStatus;
	private TextView mBindQQStatus;
	private TextView mBindPhoneStatus;
	private TextView mBindEmailStatus;
	private TextView mBindPwdStatus;
	/**
	 * Stays null until a successful retrieval with a non-null userAuthMap. The phone and email
	 * listeners check it for null before reading from it.
	 */
	private LoginAccount mLoginAccount;

	/**
	 * These two flags decide whether a click on the Weibo or QQ row opens the unbind dialog or
	 * starts authorization. They start from the userAuthMap keys, are cleared by a successful
	 * unbind, and are set by an auth callback, then reset if the server bind fails.
	 */
	private boolean bindWeibo;
	private boolean bindQQ;

	private FamilySocialApplication app;
	/**
	 * mWeibo and mSsoHandler are created together on the first Weibo bind click and then reused.
	 * While mSsoHandler is non-null, onActivityResult forwards every result to it.
	 */
	private Weibo mWeibo;
	private SsoHandler mSsoHandler;
	/**
	 * Created on the first QQ bind click. Once it exists, onActivityResult forwards every result
	 * to it as well.
	 */
	private Tencent mTencent;
	/**
	 * Rotation animation loaded in onCreate and played on the title bar refresh view by startAnim.
	 */
	private Animation operatingAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The title bar is initialised before setContentView and installed after it, so mTitleBar
		// is set before super.onCreate runs. onRetrieveBusinessObjects depends on it already being
		// there.
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		setContentView(R.layout.my_account);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.str_my_bind_account_title));

		super.onCreate(savedInstanceState);

		mBindWeiboLayout = (RelativeLayout) findViewById(R.id.rl_sina);
		mBindQQLayout = (RelativeLayout) findViewById(R.id.rl_tencent);
		mBindPhoneLayout = (RelativeLayout) findViewById(R.id.rl_phone_s);
		mBindEmailLayout = (RelativeLayout) findViewById(R.id.rl_email_s);
		mBindPwdLayout = (RelativeLayout) findViewById(R.id.rl_pwd_s);

		mBindweiboStatus = (TextView) findViewById(R.id.tv_sina);
		mBindQQStatus = (TextView) findViewById(R.id.tv_tencent);
		mBindPhoneStatus = (TextView) findViewById(R.id.tv_phone_s);
		mBindEmailStatus = (TextView) findViewById(R.id.tv_email_s);
		mBindPwdStatus = (TextView) findViewById(R.id.tv_pwd_s);

		app = (FamilySocialApplication) getApplication();
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		// A linear interpolator keeps the rotation speed constant, so repeated cycles show no
		// easing stutter.
		LinearInterpolator lin = new LinearInterpolator();  
		operatingAnim.setInterpolator(lin);
	}

	@Override
	public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
		// Fetches the account with the application's access token. Only result code 0 counts as
		// success, and both flags stay false on any other code.
		mTitleBar.showProgressBar();
		Result<LoginAccount> result = MeijiaServices.getInstance().getLoginAccount(
				app.getAccessToken());
		if (result.getCode() == 0) {
			mLoginAccount = result.getData();
			// A success response that has no account or no auth map is treated as a load error.
			// The method returns early and leaves both flags false.
			Map<String, UserAuth> userAuthMap = mLoginAccount == null ? null : mLoginAccount.userAuthMap;
			if (mLoginAccount == null || userAuthMap == null) {
				ToastHelper.get().toast(this, getString(R.string.common_load_error), Toast.LENGTH_SHORT);
				mTitleBar.hideProgressBar();
				return;
			}
			// Map keys are enum names, so an entry under the key "QQ" marks QQ as bound, whatever
			// value it holds.
			if (userAuthMap.containsKey(AuthType.QQ.name())) {
				bindQQ = true;
			}
			if (userAuthMap.containsKey(AuthType.WEIBO.name())) {
				bindWeibo = true;
			}
		} else {
			Log.e(TAG, "load error.result code:" + result.getCode());
			ToastHelper.get().toast(this, getString(R.string.common_load_error), Toast.LENGTH_SHORT);
		}
		// Posted to the UI thread because this method runs on a worker under the asynchronous
		// policy.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTitleBar.hideProgressBar();
			}
		});
	}

	@Override
	public void onRetrieveDisplayObjects() {
	}

	@Override
	public void onFulfillDisplayObjects() {
		// The labels follow the flags set during retrieval. If retrieval failed, both show the
		// unbound text.
		if (bindQQ) {
			mBindQQStatus.setText(R.string.bindStatus);
		} else {
			mBindQQStatus.setText(R.string.unbindStatus);
		}
		if (bindWeibo) {
			mBindweiboStatus.setText(R.string.bindStatus);
		} else {
			mBindweiboStatus.setText(R.string.unbindStatus);
		}
		if (mLoginAccount != null) {
			// A non-empty mobile number is shown as the label itself. Null or empty shows the
			// unbound text.
			String mobile = mLoginAccount.user.mobile;
			if (!StringUtils.isEmpty(mobile)) {
				mBindPhoneStatus.setText(mobile);
			} else {
				mBindPhoneStatus.setText(R.string.unbindStatus);
			}
			
			// Email status codes: "3" shows the verified text, "2" the not-validated text and "1"
			// the unbound text. Any other value, null included, leaves the label as the layout set
			// it.
			if ("3".equals(mLoginAccount.user.emailStatus)) {
				mBindEmailStatus.setText("已验证");
			} else if ("2".equals(mLoginAccount.user.emailStatus)) {
				mBindEmailStatus.setText(R.string.str_bind_pwd_no_valid);
			} else if ("1".equals(mLoginAccount.user.emailStatus)) {
				mBindEmailStatus.setText(R.string.unbindStatus);
			}
			
			// Only the exact value "y" counts as having a password. Null, empty or anything else
			// shows the no-password text.
			String pwd = mLoginAccount.user.hasPwd;
			if ("y".equals(pwd)) {
				mBindPwdStatus.setText(R.string.str_bind_pwd_has_pwd);
			} else {
				mBindPwdStatus.setText(R.string.str_account_info_pwd_null);
			}
		}

		// Does nothing until the account has loaded. An empty mobile opens the bind screen, and a
		// non-empty one opens the unbind screen.
		mBindPhoneLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLoginAccount != null) {
					// 未绑定
					if (StringUtils.isEmpty(mLoginAccount.user.mobile)) {
						// Both branches use REQUEST_CODE_BIND_MOBILE. onActivityResult tells bind and
						// unbind apart only by the returned extras.
						Intent intent = new Intent(AccountBindActivity.this,BindMobileActivity.class);
						intent.putExtra("mobile",mLoginAccount.user.mobile);
						startActivityForResult(intent, RequestCode.REQUEST_CODE_BIND_MOBILE);
					} else {
						Intent intent = new Intent(AccountBindActivity.this,UnBindMobileActivity.class);
						intent.putExtra("mobile",mLoginAccount.user.mobile);
						startActivityForResult(intent, RequestCode.REQUEST_CODE_BIND_MOBILE);
					}
				}
			}
		});

		// Opens the email screen even before the account loads. In that case it simply sends no
		// email or status extras.
		mBindEmailLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountBindActivity.this,BindEmailActivity.class);
				if (mLoginAccount != null) {
					intent.putExtra("email", mLoginAccount.user.email);
					intent.putExtra("status", mLoginAccount.user.emailStatus);
				}
				startActivityForResult(intent, RequestCode.REQUEST_CODE_BIND_EMAIL); 
			}
		});

		// Opens the password editor only when hasPwd is non-empty. The editor receives that value,
		// so it can tell whether a password already exists.
		mBindPwdLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLoginAccount != null && mLoginAccount.user != null && !StringUtils.isEmpty(mLoginAccount.user.hasPwd)) {
					Intent intent = new Intent(AccountBindActivity.this,EditPasswordActivity.class);
					intent.putExtra("hasPwd", mLoginAccount.user.hasPwd);
					startActivityForResult(intent, RequestCode.REQUEST_CODE_BIND_PWD);
				} 
			}
		});

		mBindWeiboLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When Weibo is already bound, the user must confirm in a dialog before unbinding.
				// Cancel does nothing, and OK starts the unbind.
				if (bindWeibo) {
					new AlertDialog.Builder(AccountBindActivity.this).setTitle(
							getString(R.string.common_remind_title)).setMessage(
							getUnbindAlertMessage(getString(R.string.bindweiboTitle)))
							.setNegativeButton(android.R.string.cancel, null).setPositiveButton(
									android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface,
												int which) {

											final ProgressDialog dialog = new ProgressDialog(
													AccountBindActivity.this);
											// The progress dialog cannot be cancelled, so it stays
											// up until the worker's result is posted back and
											// dismisses it.
											dialog.setIndeterminate(true);
											dialog.setMessage(getString(R.string.common_delete_activity));
											dialog.setCancelable(false);
											dialog.show();
											// The unbind call runs on a worker through
											// SmartCommands. The dismiss, the label, the flag
											// and the toast are posted back to the UI thread.
											SmartCommands.execute(new Runnable() {
												@Override
												public void run() {
													final Result<Boolean> result = MeijiaServices
													.getInstance().unbindSocialAccount(
															AuthType.WEIBO,
															((FamilySocialApplication) getApplication()).getAccessToken());
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															dialog.dismiss();
															// Boolean.TRUE.equals treats both a null result and
															// false as failure. In that case the label and
															// bindWeibo stay unchanged.
															if (Boolean.TRUE.equals(result.getData())) {
																ToastHelper
																.get()
																.toast(
																		AccountBindActivity.this,
																		getString(R.string.unbind_success),
																		Toast.LENGTH_SHORT);
																mBindweiboStatus
																		.setText(getResources().getString(R.string.unbindStatus));
																bindWeibo = false;
															} else {
																ToastHelper
																		.get()
																		.toast(
																				AccountBindActivity.this,
																				getString(R.string.unbind_fail),
																				Toast.LENGTH_SHORT);
															}
														}
													});
												}
											});
										}

									}).show();
				} else { // 未绑定
							// 初始化新浪微博授权
					if (mWeibo == null) {
						// Built only once, on the first bind attempt. The SsoHandler's result
						// comes back through onActivityResult, where authorizeCallBack is called.
						mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY","http://app.example");
						mSsoHandler = new SsoHandler(AccountBindActivity.this,mWeibo);
					}
					Log.d(TAG, "userAuthList is not empty.auth to weibo");
					// The outcome of authorization arrives in AuthWeiboListener, which updates the
					// label and then binds on the server.
					mSsoHandler.authorize(new AuthWeiboListener());
				}
			}

		});

		mBindQQLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the Weibo row, but it unbinds AuthType.QQ and updates mBindQQStatus
				// and bindQQ.
				if (bindQQ) {
					new AlertDialog.Builder(AccountBindActivity.this).setTitle(
							getString(R.string.common_remind_title)).setMessage(
							getUnbindAlertMessage(getString(R.string.bindQQTitle)))
							.setNegativeButton(android.R.string.cancel, null).setPositiveButton(
									android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface,
												int which) {

											final ProgressDialog dialog = new ProgressDialog(
													AccountBindActivity.this);
											dialog.setIndeterminate(true);
											dialog
													.setMessage(getString(R.string.common_delete_activity));
											dialog.setCancelable(false);
											dialog.show();
											// Runs the unbind request on a worker, then posts the
											// dialog dismissal, the toast and the label and flag
											// updates to the UI thread.
											SmartCommands.execute(new Runnable() {
												@Override
												public void run() {
													final Result<Boolean> result = MeijiaServices
													.getInstance().unbindSocialAccount(
															AuthType.QQ,
															((FamilySocialApplication) getApplication()).getAccessToken());
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															dialog.dismiss();
															if (Boolean.TRUE.equals(result.getData())) {
																ToastHelper
																.get()
																.toast(
																		AccountBindActivity.this,
																		getString(R.string.unbind_success),
																		Toast.LENGTH_SHORT);
																mBindQQStatus
																		.setText(getResources().getString(R.string.unbindStatus));
																bindQQ = false;
															} else {
																ToastHelper
																		.get()
																		.toast(
																				AccountBindActivity.this,
																				getString(R.string.unbind_fail),
																				Toast.LENGTH_SHORT);
															}
														}
													});
												}
											});
										}

									}).show();
				} else { // 未绑定
					if (mTencent == null) {
						// Built once, with the application as its context. Later clicks reuse the
						// same instance.
						mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",AccountBindActivity.this.app);
					}
					// The scope is one comma-separated list of permissions. The login result is
					// delivered to QzoneAuthListener.
					mTencent.login(AccountBindActivity.this,
										"get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo",
										new QzoneAuthListener());
				}
			}
		});
	}

	@Override
	public void onSynchronizeDisplayObjects() {
	}

	/**
	 * Every result is first handed to whichever SDK objects exist, so their SSO logins can
	 * complete. Results from the phone, email and password screens are applied only when they come
	 * back with RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
		
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case RequestCode.REQUEST_CODE_BIND_MOBILE:
				// Both the bind and the unbind screen reply with "bindstatus" true. The mobile
				// extra tells them apart: "13800000000" shows and stores that number, while an
				// empty value shows the unbound text and clears the stored mobile.
				String mobile = data.getStringExtra("bindmobile");
				boolean status = data.getBooleanExtra("bindstatus", false);
				if (status) {
					if (!StringUtils.isEmpty(mobile)) {
						mBindPhoneStatus.setText(mobile);
						mLoginAccount.user.mobile = mobile;
					} else {
						mBindPhoneStatus.setText(R.string.unbindStatus);
						mLoginAccount.user.mobile = null;
					}
				}
				break;
			case RequestCode.REQUEST_CODE_BIND_EMAIL:
				// Status "2" shows the not-validated text and "1" the unbound text. Any other
				// status, such as "3", keeps the current label, but the status and email are still
				// stored for the next click.
				String emailStatus = data.getStringExtra("bindstatus");
				String email = data.getStringExtra("bindemail");
				
				if ("2".equals(emailStatus)) {
					mBindEmailStatus.setText(R.string.str_bind_pwd_no_valid);
				} else if ("1".equals(emailStatus)) {
					mBindEmailStatus.setText(R.string.unbindStatus);
				}
				if (mLoginAccount != null) {
					mLoginAccount.user.emailStatus = emailStatus;
					mLoginAccount.user.email = email;
				}
				break;
			case RequestCode.REQUEST_CODE_BIND_PWD:
				// The label follows the same "y" rule as onFulfillDisplayObjects. The returned
				// status is stored, so the next click on the row passes the updated hasPwd.
				String pwdStatus = data.getStringExtra("bindstatus");
				if ("y".equals(pwdStatus)) {
					mBindPwdStatus.setText(R.string.str_bind_pwd_has_pwd);
				} else {
					mBindPwdStatus.setText(R.string.str_account_info_pwd_null);
				}
				mLoginAccount.user.hasPwd = pwdStatus;
				break;
			}
		}
	}
	
	/**
	 * Builds the ask_unbind confirmation text with the account title passed in, for example the
	 * Weibo or QQ title string. Both branches return that same text.
	 */
	private String getUnbindAlertMessage(String account) {
		if (app.getCurUserId().equals(app.getUserAccount()) && (!bindQQ || !bindWeibo)) {
			return getString(R.string.ask_unbind, account);
		} else {
			return getString(R.string.ask_unbind, account);
		}
	}

	/**
	 * Plays the rotation on the title bar's refresh view, but only if the animation loaded.
	 * clearAnim detaches it again.
	 */
	private void startAnim() {
		if (operatingAnim != null) {  
			mTitleBar.getRefresh().startAnimation(operatingAnim);  
		}  
	}
	
	private void clearAnim() {  
		mTitleBar.getRefresh().setAnimation(null);  
	}
	
	/**
	 * Handles the result of Weibo SSO authorization for a bind attempt.
	 */
	class AuthWeiboListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// 获取token
			String access_token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			Log.i(TAG,String.format("weibo auth, expires_in:%s, uid:%s", expires_in, uid));
			mBindweiboStatus.setText(getResources().getString(R.string.bindStatus));
			bindWeibo = true;
			final SocialAccount socialAccount = new SocialAccount();
			socialAccount.setAuthType(AuthType.WEIBO);
			socialAccount.setAccessToken(access_token);
			socialAccount.setExpireTime(expires_in);
			socialAccount.setOpenId(uid);
			
			// The server bind runs on a worker. Empty result data means failure: the label and
			// flag are reset, and code 1010 shows the already-bound text instead of the generic
			// failure.
			SmartCommands.execute(new Runnable() {
				@Override
				public void run() {
					final Result<String> result = MeijiaServices.getInstance().bindSocialAccount(socialAccount,
							((FamilySocialApplication) getApplication()).getAccessToken());
					if (StringUtils.isEmpty(result.getData()))
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBindweiboStatus.setText(getResources().getString(R.string.unbindStatus));
								bindWeibo = false;
								// 帐号已存在提示
								if (result.getCode() == 1010) {
									ToastHelper.get().toast(AccountBindActivity.this,
											getString(R.string.bind_has_binded),
											Toast.LENGTH_SHORT);
								} else {
									ToastHelper.get().toast(AccountBindActivity.this,
											getString(R.string.bind_fail),
											Toast.LENGTH_SHORT);
								}
							}
						});
					else {
						ToastHelper.get().toast(AccountBindActivity.this,
								getString(R.string.bind_success),
								Toast.LENGTH_SHORT);
					}
				}
			});

		}

		/**
		 * An SDK error, a cancel or an exception only shows a toast. The label and bindWeibo keep
		 * whatever they held before the attempt.
		 */
		@Override
		public void onError(WeiboDialogError e) {
			Log.e(TAG, "获取access token失败"+e.getMessage());
			ToastHelper.get().toast(AccountBindActivity.this,
					getString(R.string.bind_fail),
					Toast.LENGTH_SHORT);
		}

		@Override
		public void onCancel() {
			Log.e(TAG, "auth cancel");
			ToastHelper.get().toast(AccountBindActivity.this,
					getString(R.string.bind_cancel),
					Toast.LENGTH_SHORT);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.e(TAG, "auth exception:"+e.getMessage());
			ToastHelper.get().toast(AccountBindActivity.this,
					getString(R.string.bind_fail),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Handles the result of QQ login for a bind attempt, in the same way AuthWeiboListener handles
	 * Weibo.
	 */
	class QzoneAuthListener implements IUiListener {

		@Override
		public void onComplete(JSONObject values) {
			// A key missing from the response leaves its field null. A JSONException is logged and
			// the bind continues with whatever was read before it was thrown.
			String access_token = null;
			String expires_in = null;
			String open_id = null;

			try {
				if (values.has("access_token")) {
					access_token = values.getString("access_token");
				}

				if (values.has("expires_in")) {
					expires_in = values.getString("expires_in");
				}

				if (values.has("openid")) {
					open_id = values.getString("openid");
				}

			} catch (JSONException e) {
				Log.e(TAG, "", e);
			}

			// QQ is marked bound before the server call, and the failure branch below reverts it.
			mBindQQStatus.setText(getResources().getString(R.string.bindStatus));
			bindQQ = true;
			final SocialAccount socialAccount = new SocialAccount();
			socialAccount.setAuthType(AuthType.QQ);
			socialAccount.setAccessToken(access_token);
			socialAccount.setExpireTime(expires_in);
			socialAccount.setOpenId(open_id);

			SmartCommands.execute(new Runnable() {
				@Override
				public void run() {
					final Result<String> result = MeijiaServices.getInstance().bindSocialAccount(socialAccount,
							((FamilySocialApplication) getApplication()).getAccessToken());
					// Only failure is reported here: a non-empty result keeps the bound state and
					// shows no toast.
					if (StringUtils.isEmpty(result.getData())) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBindQQStatus.setText(getResources().getString(R.string.unbindStatus));
								bindQQ = false;
								// 帐号已存在提示
								if (result.getCode() == 1010) {
									ToastHelper.get().toast(AccountBindActivity.this,
											getString(R.string.bind_has_binded),
											Toast.LENGTH_SHORT);
								} else {
									ToastHelper.get().toast(AccountBindActivity.this,
											getString(R.string.bind_fail),
											Toast.LENGTH_SHORT);
								}
							}
						});
					}
				}
			});
		}

		/**
		 * A login error or a cancel only shows a toast, and bindQQ keeps its previous value.
		 */
		@Override
		public void onError(UiError error) {
			Log.e(TAG, "获取access token失败"+error);
			ToastHelper.get().toast(AccountBindActivity.this,
					getString(R.string.bind_fail),
					Toast.LENGTH_SHORT);
		}

		@Override
		public void onCancel() {
			Log.e(TAG, "auth cancel");
			ToastHelper.get().toast(AccountBindActivity.this,
					getString(R.string.bind_cancel),
					Toast.LENGTH_SHORT);
		}

	}
	
	/**
	 * onResume and onPause report this screen to MobclickUtils under TAG, always as a pair.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickUtils.onResumePage(TAG, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickUtils.onPausePage(TAG, this);
	}
}
