/*
 * Sign-in screen that offers email and password login, QQ or Weibo social login, and a link to
 * family registration. A social login runs the provider SDK, packs the returned token into a
 * SocialAccount and hands it to authLogin, which asks the backend. If the account is already
 * bound, the user is logged in directly; result code 1009 instead fetches the provider profile and
 * opens SocialAccountBindActivity through createFamily. Email login goes onClick, then validate,
 * then login, which on success stores the session on the application object and restarts the task
 * at the main activity. SDK results must be relayed through onActivityResult, and trackerTag
 * records the chosen route for the analytics event sent in onStop.
 */
package com.lanvevo.meijia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lanvevo.meijia.FamilySocialApplication;
import com.lanvevo.meijia.MeijiaServices;
import com.lanvevo.meijia.R;
import com.lanvevo.meijia.activity.common.ToastHelper;
import com.lanvevo.meijia.activity.family.setup.FamilySetupActivity;
import com.lanvevo.meijia.activity.family.setup.SocialAccountBindActivity;
import com.lanvevo.meijia.common.view.TitleBar;
import com.lanvevo.meijia.common.view.TitleBarAggregate;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.FamilyInfo;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.SocialAccount;
import com.lanvevo.meijia.utils.Constants;
import com.lanvevo.meijia.utils.EmailUtils;
import com.lanvevo.meijia.utils.Log;
import com.lanvevo.meijia.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartActivity;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.throrinstudio.android.common.libs.validator.Form;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends SmartActivity<TitleBarAggregate> implements View.OnClickListener, TitleBar.TitleBarDiscarded, ActivityController.EscapeToRedirector
{
    protected static final String TAG = SetupActivity.class.getSimpleName();

    private ImageView signQQ;

    private ImageView signSina;

    /**
     * Created anew on each QQ tap and null until then; onActivityResult checks it before
     * forwarding, and the QQ branch of authLogin uses it for the profile request.
     */
    private Tencent mTencent;

    private Weibo mWeibo;

    /**
     * Set on each Weibo tap; onActivityResult must forward activity results to it so the SSO
     * authorization can complete.
     */
    private SsoHandler mSsoHandler;

    protected View mBtnJoin;

    protected View mBtnCreateFamily;

    private EditText mEmail;

    private EditText mPassword;

    private View mSignin;

    private View mRegisterFamily;

    private FamilySocialApplication app;

    /**
     * Last entry route chosen (qq_signin, weibo_signin, register or signin), null until the first
     * tap, and sent as the event action in onStop.
     */
    private String trackerTag;

    private Form mForm;


    @Override
    public void onFulfillDisplayObjects()
    {
        // The no-title feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signin2);

        mRegisterFamily = findViewById(R.id.registerLayout);
        mSignin = findViewById(R.id.signinButton);

        mForm = new Form();
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);

        signQQ = (ImageView) findViewById(R.id.signQQ);
        signSina = (ImageView) findViewById(R.id.signSina);

        mSignin.setOnClickListener(this);
        mRegisterFamily.setOnClickListener(this);


        // The email is prefilled with the last successful login id, which login() stores through
        // setSigninRecord, but only when that id is a valid email address.
        app = (FamilySocialApplication) getApplicationContext();
        String signinRecord = app.getSigninRecord();
        if (!StringUtils.isEmpty(signinRecord) && EmailUtils.isValidEmail(signinRecord))
        {
            mEmail.setText(signinRecord);
        }

        signQQ.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                trackerTag = "qq_signin";
                // A fresh Tencent instance is created per tap and replaces any earlier one held in
                // mTencent.
                mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", app); // QQ
                IUiListener listener = new IUiListener()
                {

                    // Cancellation and errors do nothing, so only a completed QQ login reaches
                    // authLogin.
                    @Override
                    public void onCancel()
                    {}

                    @Override
                    public void onComplete(JSONObject json)
                    {
                        // Keys missing from the reply leave their value null; a JSON error is
                        // logged and the account is still built from whatever was read before it.
                        String access_token = null;
                        String expires_in = null;
                        String open_id = null;
                        try
                        {
                            if (json.has("access_token"))
                            {
                                access_token = json.getString("access_token");
                            }
                            if (json.has("expires_in"))
                            {
                                expires_in = json.getString("expires_in");
                            }
                            if (json.has("openid"))
                            {
                                open_id = json.getString("openid");
                            }

                        } catch (JSONException e)
                        {
                            Log.e(TAG, "", e);
                        }

                        SocialAccount socialAccount = new SocialAccount();
                        socialAccount.setAuthType(Constants.AuthType.QQ);
                        socialAccount.setAccessToken(access_token);
                        socialAccount.setExpireTime(expires_in);
                        socialAccount.setOpenId(open_id);

                        authLogin(socialAccount);

                    }

                    @Override
                    public void onError(UiError error)
                    {}
                };

                // Requests the listed permission scopes; the listener receives the reply after
                // onActivityResult forwards the activity result to mTencent.
                mTencent.login(SetupActivity.this, "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,"
                    + "set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo", listener);
            }
        });

        signSina.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                trackerTag = "weibo_signin";
                // The SSO handler starts Weibo authorization, and AuthDialogListener receives the
                // token when it finishes.
                mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://redirect.example");
                mSsoHandler = new SsoHandler(SetupActivity.this, mWeibo);
                mSsoHandler.authorize(new AuthDialogListener());
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Both SDKs are offered every result, and each only once its object exists, that is after
        // its button was tapped.
        if (mSsoHandler != null)
        {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        if (mTencent != null)
        {
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the social token, together with the device IMEI, to the backend inside a guarded
     * background command, while a cancelable progress dialog is shown. Returned data means the
     * account is already bound, and the user is logged in through UserLoginActivity. Code 1009
     * means no bound account: the provider profile is fetched and turned into bind-screen extras.
     * Any other failure code leads to no further step here.
     */
    private void authLogin(final SocialAccount socialAccount)
    {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.sa_authorized_progress_msg));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }
        });
        dialog.show();

        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Could not create the account properly", R.string.sa_authorized_progress_msg, dialog)
        {

            @Override
            protected void runGuardedDialog() throws Exception
            {
                Result<FamilyCreateResult> result = MeijiaServices.getInstance().authLogin(socialAccount,
                    ((FamilySocialApplication) getApplication()).getImei());

                if (result.getData() != null)
                {
                    UserLoginActivity.userLogin(app, SetupActivity.this, result.getData());
                }
                else
                {
                    // no account is bound to this social account yet
                    if (result.getCode() == 1009)
                    {
                        if (Constants.AuthType.QQ.equals(socialAccount.getAuthType()))
                        {
                            Bundle params = new Bundle();
                            // Synchronous profile request made on the command's background thread;
                            // it relies on the mTencent instance created by the QQ tap.
                            JSONObject ret = mTencent.request("user/get_simple_userinfo", params, "GET");

                            String familyName = null;
                            String avatarUrl = null;
                            String nickName = null;

                            try
                            {
                                if (ret.has("nickname"))
                                {
                                    nickName = ret.getString("nickname");
                                    // The family name is the nickname with a fixed suffix; when
                                    // the nickname is missing, both values stay null.
                                    familyName = nickName + "的一家";
                                }
                                if (ret.has("figureurl_2"))
                                {
                                    avatarUrl = ret.getString("figureurl_2");
                                }

                                // figureurl_2 is preferred, and figureurl_qq_1 is used only when
                                // figureurl_2 is absent or empty.
                                if (StringUtils.isEmpty(avatarUrl))
                                {
                                    if (ret.has("figureurl_qq_1"))
                                    {
                                        avatarUrl = ret.getString("figureurl_qq_1");
                                    }
                                }

                                atomicBoolean.set(true);
                                createFamily(familyName, avatarUrl, nickName, socialAccount, true);

                            } catch (JSONException e)
                            {
                                Log.e(TAG, "", e);
                            }
                        }
                        else if (Constants.AuthType.WEIBO.equals(socialAccount.getAuthType()))
                        {
                            // The Weibo profile is fetched asynchronously, so createFamily runs
                            // later from UserProfileRequestListener rather than inside this
                            // command.
                            Oauth2AccessToken accessToken = new Oauth2AccessToken(socialAccount.getAccessToken(), socialAccount.getExpireTime());

                            UsersAPI usersAPI = new UsersAPI(accessToken);
                            // Long.valueOf needs a numeric uid; otherwise it throws
                            // NumberFormatException out of runGuardedDialog.
                            usersAPI.show(Long.valueOf(socialAccount.getOpenId()), new UserProfileRequestListener(socialAccount));

                            atomicBoolean.set(true);

                        }
                    }
                }
            }
        });
    }

    /**
     * Receives the Weibo users/show reply and builds the bind-screen values the same way as the QQ
     * branch of authLogin. Errors and IO failures are only logged, so no bind screen opens in
     * those cases.
     */
    public class UserProfileRequestListener implements RequestListener
    {
        private SocialAccount socialAccount;

        public UserProfileRequestListener(SocialAccount socialAccount)
        {
            this.socialAccount = socialAccount;
        }

        @Override
        public void onComplete(String response)
        {
            try
            {
                JSONObject user = new JSONObject(response);

                String familyName = null;
                String avatarUrl = null;
                String nickName = null;

                if (user.has("screen_name"))
                {
                    nickName = user.getString("screen_name");
                    familyName = nickName + "的一家";
                }
                if (user.has("avatar_large"))
                {
                    avatarUrl = user.getString("avatar_large");
                }

                // avatar_large has no fallback, so the avatar URL stays null when that key is
                // missing.
                createFamily(familyName, avatarUrl, nickName, socialAccount, true);

            } catch (JSONException e)
            {
                Log.e(TAG, "", e);
            }
        }

        @Override
        public void onError(WeiboException e)
        {
            Log.e(TAG, "", e);
        }

        @Override
        public void onIOException(IOException e)
        {
            Log.e(TAG, "", e);

        }
    }

    /**
     * Only onComplete continues to authLogin; errors, cancellation and exceptions just log and
     * show a short toast.
     */
    class AuthDialogListener implements WeiboAuthListener
    {
        // 新浪微博登录授权后，接收api返回值，收到此信息后，再次调用api获取用户头像信息
        @Override
        public void onComplete(Bundle values)
        {
            // 获取令牌和用户uid
            String access_token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            String uid = values.getString("uid");

            Log.i(TAG, String.format("weibo auth, expires_in:%s, uid:%s", expires_in, uid));

            SocialAccount socialAccount = new SocialAccount();
            socialAccount.setAuthType(Constants.AuthType.WEIBO);
            socialAccount.setAccessToken(access_token);
            socialAccount.setExpireTime(expires_in);
            socialAccount.setOpenId(String.valueOf(uid));

            authLogin(socialAccount);
        }

        @Override
        public void onError(WeiboDialogError e)
        {
            Log.e(TAG, "获取access token失败" + e.getMessage());
            ToastHelper.get().toast(SetupActivity.this, "授权失败", Toast.LENGTH_SHORT);
        }

        @Override
        public void onCancel()
        {
            Log.e(TAG, "auth cancel");
            ToastHelper.get().toast(SetupActivity.this, "取消授权", Toast.LENGTH_SHORT);
        }

        @Override
        public void onWeiboException(WeiboException e)
        {
            Log.e(TAG, "auth exception:" + e.getMessage());
            ToastHelper.get().toast(SetupActivity.this, "授权失败", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onRetrieveDisplayObjects()
    {}

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
    {}

    @Override
    public void onSynchronizeDisplayObjects()
    {}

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
        // Maps the network type to a label: 1 gives WIFI, 2 gives MOBILE and -1 gives NONE. Any
        // other value leaves netName null, while the raw number is still sent as the event value.
        int netType = FamilySocialApplication.getCurrentNetType(this);
        String netName = null;
        if (netType == 1)
        {
            netName = "WIFI";
        }
        else if (netType == 2)
        {
            netName = "MOBILE";
        }
        else if (netType == -1)
        {
            netName = "NONE";
        }
        // 网络统计
        EasyTracker.getTracker().sendEvent("S_A", trackerTag, netName, (long) netType);
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onClick(View v)
    {
        // Register opens FamilySetupActivity with socialAuth false, whereas the social path sets
        // that extra through createFamily.
        if (v == mRegisterFamily)
        {
            trackerTag = "register";
            Intent intent = new Intent(this, FamilySetupActivity.class);
            intent.putExtra("socialAuth", false);
            startActivity(intent);
        }
        else if (v == mSignin)
        {
            trackerTag = "signin";
            // 进行登陆前的验证
            boolean result = validate();
            // Login starts only after every check in validate passes.
            if (result)
            {
                login();
            }
        }
    }

    /**
     * Checks that the email is not empty, then its format, then that the password is not empty,
     * stopping at the first failure so only one toast appears. Both fields are trimmed, so a
     * password of spaces counts as empty. Example: the email a@b fails the format check, is
     * reported to analytics as an exception, and the password is never examined.
     */
    private boolean validate()
    {
        boolean res = true;

        String email = mEmail.getText().toString().trim();
        String pwd = mPassword.getText().toString().trim();

        if (StringUtils.isEmpty(email))
        {
            shortToast(R.string.valid_email_not_empty);
            res = false;
        }
        else if (!validateEmail(email))
        {
            shortToast(R.string.valid_email_format_error);
            res = false;

            EasyTracker.getTracker().sendException("email_format_error:" + email, false);
        }
        else if (StringUtils.isEmpty(pwd))
        {
            shortToast(R.string.valid_password_not_empty);
            res = false;
        }

        return res;
    }

    private boolean validateEmail(String email)
    {
        // TODO: better email validation
        boolean res = true;
        if (email.length() > 0)
        {

            Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");

            Matcher matcher = pattern.matcher(email);
            if (matcher.matches())
            {
                res = true;
            }
            else
            {
                res = false;
            }

        }
        return res;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * 创建家庭
     */
    protected final void createFamily(String familyName, String avatarUrl, String nickName, SocialAccount socialAccount, boolean hasAccount)
    {
        // Opens the bind screen with the profile values, any of which may be null; hasAccount is
        // passed as the socialAuth extra. Putting the SocialAccount as an extra compiles only if
        // it is Parcelable or Serializable.
        Intent intent = new Intent(this, SocialAccountBindActivity.class);
        intent.putExtra("familyName", familyName);
        intent.putExtra("avatarUrl", avatarUrl);
        intent.putExtra("nickName", nickName);
        intent.putExtra("socialAuth", hasAccount);
        intent.putExtra("sa", socialAccount);
        startActivity(intent);
        // 进入设置家庭页面
    }

    protected void login()
    {

        // The dialog cannot be cancelled, so the user waits until the background login finishes.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.userlogin_toast_posting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (atomicBoolean.get())
                {
                    finish();
                }
            }
        });
        progressDialog.show();

        SmartCommands.execute(new SmartCommands.DialogGuardedCommand(this, "Could not create the account properly", R.string.userlogin_toast_posting, progressDialog)
        {
            @Override
            protected void runGuardedDialog() throws Exception
            {
                MeijiaServices services = MeijiaServices.getInstance();
                String email = mEmail.getText().toString().trim();
                String password = mPassword.getText().toString().trim();

                // Network call on the command's background thread; the data is null on failure,
                // and getCode says why.
                Result<FamilyCreateResult> result = services.login(email, password, (FamilySocialApplication) getApplication());
                final FamilyCreateResult fResult = result.getData();

                // The dialog is dismissed on the UI thread before branching, so both outcomes
                // close it.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressDialog.dismiss();
                    }
                });

                if (fResult == null)
                {
                    // Codes 1002, 1001 and 1004 each pick their own message; any other code keeps
                    // the generic failure text.
                    int resId = R.string.userlogin_toast_postingFailed;
                    if (result.getCode() == 1002)
                    {
                        resId = R.string.userlogin_toast_postingpwderror;
                    }
                    else if (result.getCode() == 1001)
                    {
                        resId = R.string.userlogin_toast_postingAccountnotFound;
                    }
                    else if (result.getCode() == 1004)
                    {
                        resId = R.string.userlogin_toast_postingAccountLock;
                    }

                    shortToast(resId);
                }
                else
                {
                    Log.d(TAG, "create Family success.");

                    FamilyInfo finfo = fResult.getFamily();
                    Log.d(TAG, "finfo.id:" + finfo.id + "  finfo.picPath:" + finfo.picPath + "  loginId:" + fResult.getUser().loginId + "  userId:" + fResult.getUser().id);

                    // Session state is stored on the application object; the login id also becomes
                    // the sign-in record that prefills the email field next time.
                    app.setCurFamily(finfo.id, finfo.name, finfo.picPath, finfo.createTime, finfo.marriedDate);
                    app.setUserAccount(fResult.getUser().loginId);
                    app.setUserToken(fResult.getToken());
                    app.setUserId(fResult.getUser().id); // 记录用户ID
                    app.setSigninRecord(fResult.getUser().loginId);

                    // Sets the push alias to the user id, with no tags.
                    JPushInterface.setAliasAndTags(getApplicationContext(), fResult.getUser().id, null);

                    Intent intent = new Intent(SetupActivity.this, LanvevoMainActivity.class);
                    // Together these flags start the main activity in a fresh task, clearing this
                    // screen and everything beneath it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // 传递切换
                    setResult(RESULT_OK);
                }
            }
        });
    }

    /**
     * Resolves the resource id with getString before delegating; the String overload passes its
     * text unchanged.
     */
    protected void shortToast(int text)
    {
        ToastHelper.get().toast(SetupActivity.this, getString(text), Toast.LENGTH_SHORT);
    }

    protected void shortToast(String text)
    {
        ToastHelper.get().toast(SetupActivity.this, text, Toast.LENGTH_SHORT);
    }

}
