/*
 * Sign-in screen with QQ and Weibo social login and a link to the app's own setup screen. A click
 * on a social tile creates that SDK's client and starts its authorization. The result comes back
 * through onActivityResult, and the SDK listener builds a SocialAccount and hands it to authLogin.
 * authLogin calls the backend on a worker thread: code 0 saves the session and opens the main
 * screen in a fresh task, and code 1009 fetches the user's profile from the same provider and
 * opens family setup prefilled from it. saveLoginInfo also registers the user id as the push
 * alias.
 */
package com.lanvevo.meijia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.BaseSmartActivity;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.activity.family.setup.FamilySetupActivity;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.SocialAccount;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseSmartActivity implements View.OnClickListener, TitleBar.TitleBarDiscarded, ActivityController.EscapeToRedirector {
	protected static final String TAG = StartActivity.class.getSimpleName();

	/**
	 * Set in onFulfillDisplayObjects, before any click handler can run; used to create the QQ
	 * client and passed to userLogin.
	 */
	FamilySocialApplication app;
	private LinearLayout mSignTencent;
	private LinearLayout mSignSina;
	private LinearLayout mSignJialu;
	private Weibo mWeibo;

	/**
	 * mTencent and mSsoHandler stay null until their tile is clicked, which is why
	 * onActivityResult checks each one before forwarding.
	 */
	Tencent mTencent;
	private SsoHandler mSsoHandler;
	
	@Override
	public void onFulfillDisplayObjects() {

		// A window feature must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.start);

		mSignTencent = (LinearLayout) findViewById(R.id.view_sign_tencent);
		mSignSina = (LinearLayout) findViewById(R.id.view_sign_sina);
		mSignJialu = (LinearLayout) findViewById(R.id.view_sign_jialu);
		mSignJialu.setOnClickListener(this);

		app = ((FamilySocialApplication) getApplicationContext());

		mSignTencent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(StartActivity.this, "qq_click");
				// Each click builds a new client, so mTencent always belongs to the latest
				// attempt; onActivityResult and the code-1009 profile request both use it.
				mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", app);
				IUiListener listener = new IUiListener() {
					public void onComplete(JSONObject response) {
						// Any key missing from the response leaves its value null, and a JSON
						// error is only logged; authLogin still runs with whatever was filled in.
						String access_token = null;
						String expires_in = null;
						String open_id = null;
						try {
							if(response.has("access_token")) {
								access_token = response.getString("access_token");
							}
							if(response.has("expires_in")) {
								expires_in = response.getString("expires_in");
							}
							if(response.has("openid")) {
								open_id = response.getString("openid");
							}
						} catch (JSONException e) {
							Log.e(TAG, "", e);
						}
						SocialAccount socialAccount = new SocialAccount();
						socialAccount.setAuthType(Constants.AuthType.QQ);
						socialAccount.setAccessToken(access_token);
						socialAccount.setExpireTime(expires_in);
						socialAccount.setOpenId(open_id);
						authLogin(socialAccount);
					}
					public void onCancel() {
					}

					public void onError(UiError error) {
					}
				};
				mTencent.login(StartActivity.this, "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo", listener);
			}
		});

		mSignSina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(StartActivity.this, "weibo_click");
				// The SsoHandler is kept in a field because the flow finishes only when
				// onActivityResult passes the result to authorizeCallBack, which then reaches
				// AuthDialogListener.
				mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://app.example");
				mSsoHandler = new SsoHandler(StartActivity.this, mWeibo);
				mSsoHandler.authorize(new AuthDialogListener());
			}
		});

		MobclickAgent.onEvent(this, "login_index");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every non-null client receives every result; nothing here filters by requestCode.
		if(mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		if(mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * QQ或者新浪微博授权完成，调用后台授权登录接口
	 * @param socialAccount
	 */
	private void authLogin(final SocialAccount socialAccount) {
		final ProgressDialog dialog = new ProgressDialog(StartActivity.this);
		dialog.setMessage(getString(R.string.sa_authorized_progress_msg));
		dialog.setIndeterminate(true);
		// Cancelable, so Back can close the dialog while the backend call keeps running on the
		// worker thread.
		dialog.setCancelable(true);
		final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface)
			{
			}
		});
		dialog.show();

		// Executes the callback operation in a Thread
		SmartCommands.execute(new SmartCommands.DialogGuardedCommand(StartActivity.this, "Could not create the account properly", R.string.sa_authorized_progress_msg, dialog)
		{

			@Override
			protected void runGuardedDialog() throws Exception
			{
				// Blocking backend call; it runs inside the command's worker thread, not on the UI
				// thread.
				Result<FamilyCreateResult> fResult = MeijiaServices.getInstance().authLogin(socialAccount, ((FamilySocialApplication) getApplication()).getImei());
				// The dialog is closed before the code is checked, so it closes for every code,
				// including ones that lead nowhere.
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
					}
				});
				// Code 0 logs the user straight in; any code other than 0 and 1009 ends the flow
				// with no further action here.
				if(fResult.getCode() == 0) {
					userLogin(app, StartActivity.this, fResult.getData(), null);
				} else if(fResult.getCode() == 1009) {
					// For code 1009 the profile is read from whichever provider authorized, and
					// its name and avatar seed the family setup screen.
					if(Constants.AuthType.QQ.equals(socialAccount.getAuthType())) {
						Bundle params = new Bundle();
						// Synchronous profile request with no parameters, made on the worker
						// thread through the client created by the last QQ click.
						JSONObject response = mTencent.request("user/get_simple_userinfo", params, "GET");
						String familyName = null;
						String avatarUrl = null;
						String nickName = null;
						try {
							if(response.has("nickname")) {
								nickName = response.getString("nickname");
								// For nickname "Lily" the family name becomes "Lily的一家"; with no
								// nickname both stay null.
								familyName = nickName + "的一家";
							}
							if(response.has("figureurl_2")) {
								avatarUrl = response.getString("figureurl_2");
							}
							// Falls back to the smaller QQ avatar when figureurl_2 is absent or
							// empty.
							if(StringUtils.isEmpty(avatarUrl) && response.has("figureurl_qq_1")) {
								avatarUrl = response.getString("figureurl_qq_1");
							}
							atomicBoolean.set(true);
							createFamily(familyName, avatarUrl, nickName, socialAccount, true);
						} catch (JSONException e) {
							Log.e(TAG, "", e);
						}
					} else if(Constants.AuthType.WEIBO.equals(socialAccount.getAuthType())) {
						// The Weibo profile request is asynchronous: createFamily is called later
						// from UserProfileRequestListener, not here.
						Oauth2AccessToken accessToken = new Oauth2AccessToken(socialAccount.getAccessToken(),
								socialAccount.getExpireTime());
						UsersAPI usersAPI = new UsersAPI(accessToken);
						// openId holds the Weibo uid as decimal text; Long.valueOf throws
						// NumberFormatException for anything else, and the exception leaves
						// runGuardedDialog.
						usersAPI.show(Long.valueOf(socialAccount.getOpenId()), new UserProfileRequestListener(socialAccount));
						atomicBoolean.set(true);
					}
				}
			}

		});
	}

	/**
	 * Receives the Weibo authorization result; success turns the returned Bundle into a
	 * SocialAccount, and each failure path logs and shows a short toast.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String access_token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");

			Log.i(TAG, String.format("weibo auth, expires_in:%s, uid:%s", expires_in, uid));
			
			SocialAccount socialAccount = new SocialAccount();
			socialAccount.setAuthType(Constants.AuthType.WEIBO);
			socialAccount.setAccessToken(access_token);
			socialAccount.setExpireTime(expires_in);
			// String.valueOf turns a missing uid into the text "null" rather than a null
			// reference.
			socialAccount.setOpenId(String.valueOf(uid));
			authLogin(socialAccount);
		}

		@Override
		public void onError(WeiboDialogError e) {
			Log.e(TAG, "获取access token失败" + e.getMessage());
			ToastHelper.get().toast(StartActivity.this, "授权失败", Toast.LENGTH_SHORT);
		}

		@Override
		public void onCancel() {
			Log.e(TAG, "auth cancel");
			ToastHelper.get().toast(StartActivity.this, "取消授权", Toast.LENGTH_SHORT);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.e(TAG, "auth exception:" + e.getMessage());
			ToastHelper.get().toast(StartActivity.this, "授权失败", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
	}

	@Override
	public void onRetrieveDisplayObjects() {
	}

	@Override
	public void onSynchronizeDisplayObjects() {
	}

	/**
	 * Only mSignJialu is registered with this listener, so this handles the own-account entry and
	 * opens SetupActivity.
	 */
	@Override
	public void onClick(View v) {
		MobclickAgent.onEvent(StartActivity.this, "reg_login_click");
		Intent intent = new Intent(this, SetupActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is keyed by TAG and must stay paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Carries the SocialAccount through the asynchronous Weibo profile request. Success parses
	 * screen_name and avatar_large; IO and API errors are only logged, so no family screen opens.
	 */
	public class UserProfileRequestListener implements RequestListener {

		private SocialAccount socialAccount;

		public UserProfileRequestListener(SocialAccount socialAccount) {
			this.socialAccount = socialAccount;
		}

		public void onComplete(String response) {
			try {
				JSONObject usersJsonData = new JSONObject(response);
				String familyName = null;
				String avatarUrl = null;
				String nickName = null;
				if(usersJsonData.has("screen_name")) {
					nickName = usersJsonData.getString("screen_name");
					// As in the QQ path, "Lily" becomes "Lily的一家"; without screen_name, name and
					// nickname stay null.
					familyName = nickName + "的一家";
				}
				if(usersJsonData.has("avatar_large")) {
					avatarUrl = usersJsonData.getString("avatar_large");
				}
				createFamily(familyName, avatarUrl, nickName, socialAccount, true);
			} catch (JSONException e) {
				Log.e(TAG, "", e);
			}
		}

		public void onIOException(IOException e) {
			Log.e(TAG, "", e);
		}

		public void onError(WeiboException e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * 传递家庭相关数据到家庭创建页面
	 * @param familyName
	 * @param avatarUrl
	 * @param socialAccount
	 */
	protected final void createFamily(String familyName, String avatarUrl, String nickName, SocialAccount socialAccount, boolean isSocial) {
		// The extra keys are the contract with FamilySetupActivity; null name or avatar values are
		// passed through unchanged, and both social paths pass isSocial as true.
		Intent intent = new Intent(StartActivity.this, FamilySetupActivity.class);
		intent.putExtra("familyName", familyName);
		intent.putExtra("avatarUrl", avatarUrl);
		intent.putExtra("nickName", nickName);
		intent.putExtra("socialAuth", isSocial);
		intent.putExtra("sa", socialAccount);
		startActivity(intent);
	}

	protected void shortToast(int text) {
		ToastHelper.get().toast(this, getString(text), Toast.LENGTH_SHORT);
	}

	protected void shortToast(String text) {
		ToastHelper.get().toast(this, text, Toast.LENGTH_SHORT);
	}

	/**
	 * Stores the session and opens the main screen in a new task, clearing the existing back
	 * stack. loginId is recorded as the sign-in record; the social login path passes null.
	 */
	public static void userLogin(FamilySocialApplication app, Activity activity, FamilyCreateResult fResult, String loginId) {
		saveLoginInfo(app, activity, fResult, loginId);
		Intent homeIntent = new Intent(activity, LanvevoMainActivity.class);
		// NEW_TASK together with CLEAR_TASK empties the existing task, so Back from the main
		// screen cannot return to sign-in.
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(homeIntent);
		activity.setResult(Activity.RESULT_OK);
	}

	/**
	 * Requires fResult to carry both a family and a user, since their fields are read without null
	 * checks.
	 */
	public static void saveLoginInfo(FamilySocialApplication app, Activity activity, FamilyCreateResult fResult, String loginId) {
		FamilyInfo finfo = fResult.getFamily();
		app.setCurFamily(finfo.id, finfo.name, finfo.picPath, finfo.createTime, finfo.marriedDate);
		app.setUserAccount(fResult.getUser().loginId);
		app.setUserToken(fResult.getToken());
		app.setUserId(fResult.getUser().id);
		app.setSigninRecord(loginId);
		app.setIconPath(fResult.getUser().picPath);
		// Push is resumed first and then aliased to the user id; the outcome is reported
		// asynchronously to mAliasCallback.
		JPushInterface.resumePush(activity);
		JPushInterface.setAliasAndTags(activity, fResult.getUser().id, null, mAliasCallback);
	}
	
	/**
	 * Only logs the alias outcome; the timeout code is logged at info level, and nothing here
	 * retries.
	 */
	private static final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs = null;
            switch (code) {
            case 0:
                logs = "Set tag and alias success";
                Log.i(TAG, logs);
                break;

            case 6002:
                logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                Log.i(TAG, logs);
                break;

            default:
                logs = "Failed with errorCode = " + code;
                Log.e(TAG, logs);
                break;
            }
        }
	};
}
