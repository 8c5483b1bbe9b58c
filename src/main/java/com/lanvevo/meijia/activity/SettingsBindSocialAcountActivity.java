/*
 * Shows whether the signed-in user is linked to Weibo and QQ, and lets the user link or unlink
 * each one. The flags bindQQ and bindWeibo are the shared state. onRetrieveBusinessObjects fills
 * them from the server, onFulfillDisplayObjects turns them into status labels and click behaviour,
 * and the bind and unbind callbacks flip them as results arrive. Binding starts the platform SDK
 * login, whose result returns through onActivityResult to the listener classes, which post the
 * token to the server on a background command. Unbinding asks for confirmation, calls the server
 * off the UI thread, then updates the row via runOnUiThread.
 */
package com.lanvevo.meijia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAggregate;
import com.lanvevo.meijia.common.view.TitleBarAttributes;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.SocialAccount;
import com.lanvevo.meijia.model.UserAuth;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartActivity;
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
 * The asynchronous-retrieval policy interface marks onRetrieveBusinessObjects for background
 * execution, so it must not touch views directly.
 */
public class SettingsBindSocialAcountActivity extends SmartActivity<TitleBarAggregate> implements TitleBar.TitleBarShowBackFeature,
		LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy {

	protected static final String TAG = SettingsBindSocialAcountActivity.class.getSimpleName();

	private TitleBarAttributes mTitleBar;
	private RelativeLayout mBindWeiboLayout;
	private RelativeLayout mBindQQLayout;
	private TextView mBindweiboStatus;
	private TextView mBindQQStatus;
	private FamilySocialApplication app;
	/**
	 * The SDK handles start null and are created on the first bind tap for their row;
	 * onActivityResult skips any that are still null.
	 */
	private SsoHandler mSsoHandler;
	private Tencent mTencent;
	private Weibo mWeibo;
	/**
	 * True only while the server or a bind callback reports the account as linked; the click
	 * listeners read these flags to choose between unbinding and binding.
	 */
	private boolean bindQQ;
	private boolean bindWeibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar is installed on an empty layout, which onRetrieveDisplayObjects later
		// replaces with the real content view.
		TitleBar titleBar = new TitleBar();
		titleBar.initTitleBar(this);
		setContentView(R.layout.empty_list_view);
		mTitleBar = titleBar.installTitleBar(this);
		mTitleBar.setTitle(getString(R.string.shareSettings));
		super.onCreate(savedInstanceState);
		// Cached for the access token and user ids that the server calls and getUnbindAlertMessage
		// need.
		app = (FamilySocialApplication) getApplication();
	}

	public void onRetrieveDisplayObjects() {
		setContentView(getLayoutInflater().inflate(R.layout.bind_social_account, null));
	}

	public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
		// The map keys are AuthType enum names. A key with a non-null value counts as bound, so a
		// missing key and a null entry mean the same thing.
		Result<Map<String, UserAuth>> result = MeijiaServices.getInstance().listBindedAccount(null, app.getAccessToken());
		if (result.getData() != null) {
			Map<String, UserAuth> userAuthMap = result.getData();
			if (userAuthMap != null && userAuthMap.get(Constants.AuthType.QQ.name()) != null)
				bindQQ = true;
			if (userAuthMap != null && userAuthMap.get(Constants.AuthType.WEIBO.name()) != null)
				bindWeibo = true;
		} else {
			// When the data is null, both flags keep their current values, so with fresh state
			// both rows act as unbound and a tap starts binding.
			ToastHelper.get().toast(this, getString(R.string.common_load_error), Toast.LENGTH_SHORT);
		}
	}

	public void onFulfillDisplayObjects() {
		mBindWeiboLayout = (RelativeLayout) findViewById(R.id.bindweiboLayout);
		mBindQQLayout = (RelativeLayout) findViewById(R.id.bindQQLayout);
		mBindweiboStatus = (TextView) findViewById(R.id.tvBindweiboStatus);
		mBindQQStatus = (TextView) findViewById(R.id.tvBindQQStatus);
		// Only the bound case overwrites the label; otherwise the layout's default text stays.
		if (bindQQ) {
			mBindQQStatus.setText(getResources().getString(R.string.bindStatus));
		}
		if (bindWeibo) {
			mBindweiboStatus.setText(getResources().getString(R.string.bindStatus));
		}
		mBindWeiboLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a bound row confirms and unbinds; tapping an unbound row starts SDK
				// authorization instead.
				if (bindWeibo) {
					// 解绑定操作
					new AlertDialog.Builder(SettingsBindSocialAcountActivity.this).setTitle(getString(R.string.common_remind_title))
							.setMessage(getUnbindAlertMessage(getString(R.string.bindweiboTitle))).setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// The non-cancelable progress dialog blocks further taps until
									// the server answers; it is dismissed on the UI thread
									// together with the result handling.
									final ProgressDialog dialog = new ProgressDialog(SettingsBindSocialAcountActivity.this);
									dialog.setIndeterminate(true);
									dialog.setMessage(getString(R.string.common_delete_activity));
									dialog.setCancelable(false);
									dialog.show();
									SmartCommands.execute(new Runnable() {
										@Override
										public void run() {
											// The network call runs on a SmartCommands background
											// thread, and views are only changed inside the
											// runOnUiThread block that follows.
											final Result<Boolean> result = MeijiaServices.getInstance().unbindSocialAccount(Constants.AuthType.WEIBO,
													((FamilySocialApplication) getApplication()).getAccessToken());
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													dialog.dismiss();
													// Boolean.TRUE.equals treats null data as failure.
													// The flag is cleared only on success, so only then
													// does the next tap bind again.
													if (Boolean.TRUE.equals(result.getData())) {
														ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.unbind_success), Toast.LENGTH_SHORT);
														mBindweiboStatus.setText(getResources().getString(R.string.unbindStatus));
														bindWeibo = false;
													} else {
														ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.unbind_fail), Toast.LENGTH_SHORT);
													}
												}
											});
										}
									});
								}
							}).show();
				} else {
					// The Weibo objects are built once and reused. mSsoHandler must exist before
					// the login returns so onActivityResult can hand the result to it.
					if (mWeibo == null) {
						mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://app.example");
						mSsoHandler = new SsoHandler(SettingsBindSocialAcountActivity.this, mWeibo);
					}
					Log.d(TAG, "userAuthList is not empty.auth to weibo");
					mSsoHandler.authorize(new AuthWeiboListener());
				}
			}
		});
		// Mirrors the Weibo row, using the QQ flag, label and auth type.
		mBindQQLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bindQQ) {
					// 解绑定操作
					new AlertDialog.Builder(SettingsBindSocialAcountActivity.this).setTitle(getString(R.string.common_remind_title))
							.setMessage(getUnbindAlertMessage(getString(R.string.bindQQTitle))).setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									final ProgressDialog dialog = new ProgressDialog(SettingsBindSocialAcountActivity.this);
									dialog.setIndeterminate(true);
									dialog.setMessage(getString(R.string.common_delete_activity));
									dialog.setCancelable(false);
									dialog.show();
									SmartCommands.execute(new Runnable() {
										@Override
										public void run() {
											final Result<Boolean> result = MeijiaServices.getInstance().unbindSocialAccount(Constants.AuthType.QQ,
													((FamilySocialApplication) getApplication()).getAccessToken());
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													dialog.dismiss();
													if (Boolean.TRUE.equals(result.getData())) {
														ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.unbind_success), Toast.LENGTH_SHORT);
														mBindQQStatus.setText(getResources().getString(R.string.unbindStatus));
														bindQQ = false;
													} else {
														ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.unbind_fail), Toast.LENGTH_SHORT);
													}
												}
											});
										}
									});
								}
							}).show();
				} else {
					// The Tencent instance is created once with the application object and reused
					// for later logins.
					if (mTencent == null) {
						mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", app);
					}
					// The permissions are one comma-separated scope string; the outcome arrives in
					// QzoneAuthListener.
					mTencent.login(SettingsBindSocialAcountActivity.this,
							"get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo",
							new QzoneAuthListener());
				}
			}
		});
	}

	/**
	 * Nothing to resynchronize here, because the bind and unbind callbacks update the labels
	 * directly.
	 */
	public void onSynchronizeDisplayObjects() {

	}

	/**
	 * Analytics tracking is paired: it starts here and stops in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to whichever SDK objects exist; an SDK whose row was never tapped
		// for binding is skipped.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Called while the tapped account is still bound. So "!bindQQ || !bindWeibo" means the other
	 * platform is not bound. For example, with QQ bound and Weibo not, unbinding QQ uses
	 * ask_unbind_set_loginid; with both bound it uses ask_unbind. getCurUserId() must not return
	 * null here.
	 */
	private String getUnbindAlertMessage(String account) {
		if (app.getCurUserId().equals(app.getUserAccount()) && (!bindQQ || !bindWeibo)) {
			return getString(R.string.ask_unbind_set_loginid, account);
		} else {
			return getString(R.string.ask_unbind, account);
		}
	}

	/**
	 * Receives the Weibo SSO result. On success it marks the row bound at once, then registers the
	 * token with the server and rolls back if the server refuses.
	 */
	class AuthWeiboListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// The token, expiry and uid are read from the Bundle keys the SDK returns; any missing
			// key yields null and is sent as is.
			final String access_token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			Log.i(TAG, String.format("weibo auth, expires_in:%s, uid:%s", expires_in, uid));
			// Set before the server confirms. If the server returns empty data, the runOnUiThread
			// block below restores the unbound label and flag.
			mBindweiboStatus.setText(getResources().getString(R.string.bindStatus));
			bindWeibo = true;
			final SocialAccount socialAccount = new SocialAccount();
			socialAccount.setAuthType(Constants.AuthType.WEIBO);
			socialAccount.setAccessToken(access_token);
			socialAccount.setExpireTime(expires_in);
			socialAccount.setOpenId(uid);

			SmartCommands.execute(new Runnable() {
				@Override
				public void run() {
					final Result<String> result = MeijiaServices.getInstance().bindSocialAccount(socialAccount,
							((FamilySocialApplication) getApplication()).getAccessToken());
					// Null or empty data means the bind was refused. For example, a result with
					// code 1010 and no data shows bind_has_binded, while any other empty result
					// shows bind_fail; both reset the row.
					if (StringUtils.isEmpty(result.getData())) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBindweiboStatus.setText(getResources().getString(R.string.unbindStatus));
								bindWeibo = false;
								if (result.getCode() == 1010) {
									ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.bind_has_binded), Toast.LENGTH_SHORT);
								} else {
									ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.bind_fail), Toast.LENGTH_SHORT);
								}
							}
						});
					} else {
						// Non-empty data keeps the bound label already set and only reports
						// success.
						ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.bind_success), Toast.LENGTH_SHORT);
					}
				}
			});
		}

		@Override
		public void onError(WeiboDialogError e) {
			// On failure or cancel, bindWeibo stays false because onComplete was never reached, so
			// the next tap tries again.
			Log.e(TAG, "获取access token失败" + e.getMessage());
			ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.bind_fail), Toast.LENGTH_SHORT);
		}

		@Override
		public void onCancel() {
			Log.e(TAG, "auth cancel");
			ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.bind_cancel), Toast.LENGTH_SHORT);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.e(TAG, "auth exception:" + e.getMessage());
			ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.bind_fail), Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Receives the QQ login result and follows the same optimistic bind-then-rollback flow as the
	 * Weibo listener.
	 */
	class QzoneAuthListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			Log.i(TAG, "login result received");
			// Each value stays null if its key is absent. A JSONException stops reading the
			// remaining keys, and the bind still proceeds with whatever was read.
			String access_token = null;
			String expires_in = null;
			String open_id = null;
			try {
				if (response.has("access_token")) {
					access_token = response.getString("access_token");
				}
				if (response.has("expires_in")) {
					expires_in = response.getString("expires_in");
				}
				if (response.has("openid")) {
					open_id = response.getString("openid");
				}
			} catch (JSONException e) {
				Log.e(TAG, "", e);
			}
			// Marked bound before the server answers; the empty-data branch below reverts it.
			mBindQQStatus.setText(getResources().getString(R.string.bindStatus));
			bindQQ = true;
			final SocialAccount socialAccount = new SocialAccount();
			socialAccount.setAuthType(Constants.AuthType.QQ);
			socialAccount.setAccessToken(access_token);
			socialAccount.setExpireTime(expires_in);
			socialAccount.setOpenId(open_id);

			SmartCommands.execute(new Runnable() {
				@Override
				public void run() {
					final Result<String> result = MeijiaServices.getInstance().bindSocialAccount(socialAccount,
							((FamilySocialApplication) getApplication()).getAccessToken());
					// Unlike the Weibo path, a successful bind shows no toast; the row keeps the
					// bound label set above.
					if (StringUtils.isEmpty(result.getData())) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBindQQStatus.setText(getResources().getString(R.string.unbindStatus));
								bindQQ = false;
								if (result.getCode() == 1010) {
									ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.bind_has_binded), Toast.LENGTH_SHORT);
								} else {
									ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.bind_fail), Toast.LENGTH_SHORT);
								}
							}
						});
					}
				}
			});
		}

		@Override
		public void onError(UiError error) {
			// Error and cancel leave bindQQ false, so the row stays in bind mode.
			Log.e(TAG, "获取access token失败" + error);
			ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.bind_fail), Toast.LENGTH_SHORT);
		}

		@Override
		public void onCancel() {
			Log.e(TAG, "auth cancel");
			ToastHelper.get().toast(SettingsBindSocialAcountActivity.this, getString(R.string.bind_cancel), Toast.LENGTH_SHORT);
		}

	}

}
