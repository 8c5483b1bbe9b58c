/*
 * Drives the account screens end to end under Robolectric, against the backend object that AppTest
 * provides. Each test seeds users or bindings, types into views and clicks them, follows the
 * activities they start, and checks both the screen and the backend's records. Helpers at the end
 * wrap the repeated steps. toastAfter reads the toast one click produces, and codeStep brings the
 * phone flow to its code page. unbind, bindingOf and outboxCount read or change backend
 * collections while holding its lock.
 */
package com.lanvevo.meijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Records;

import com.lanvevo.meijia.activity.EditPasswordActivity;
import com.lanvevo.meijia.activity.GlobalMenuActivity;
import com.lanvevo.meijia.activity.LanvevoMainActivity;
import com.lanvevo.meijia.activity.ResetPasswordActivity;
import com.lanvevo.meijia.activity.SetupActivity;
import com.lanvevo.meijia.activity.StartActivity;
import com.lanvevo.meijia.activity.TeaserActivity;
import com.lanvevo.meijia.activity.UserLoginActivity;
import com.lanvevo.meijia.activity.family.setup.FamilySetupActivity;
import com.lanvevo.meijia.activity.family.setup.SocialAccountBindActivity;
import com.lanvevo.meijia.activity.family.setup.ValidationLoginActivity;
import com.lanvevo.meijia.model.SettingItem;
import com.lanvevo.meijia.model.SocialAccount;
import com.lanvevo.meijia.utils.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * Start and routing, intro pages, sign-in (e-mail, again, QQ/Weibo), registration, password reset, log out.
 */
public class AccountTest extends AppTest {

    /** The one local identity of each sign-in stand-in. */
    private static final String QQ_OPENID = "0000000000000000000000000000000A";
    /**
     * The Weibo identity that the tests look up with bindingOf and clear with unbind.
     */
    private static final String WEIBO_UID = "1000000001";

    /**
     * LanvevoMainActivity routes by session. With no sign-in it finishes at once and opens
     * SetupActivity. When signed in it stays and shows the family name. Once the token is cleared
     * it finishes again, but opens UserLoginActivity instead.
     */
    @Test
    public void startRoutesBySession() throws Exception {
        Activity first = start(LanvevoMainActivity.class);
        assertTrue(first.isFinishing());
        assertEquals(SetupActivity.class, follow(first).getClass());

        signIn("路由之家", "route@a.com");
        Activity main = start(LanvevoMainActivity.class);
        assertFalse(main.isFinishing());
        assertTrue(screenText(main).contains("路由之家"));

        // Only the token is dropped and the account stays, so the next start goes to
        // UserLoginActivity rather than SetupActivity.
        app.setUserToken(null);
        Activity again = start(LanvevoMainActivity.class);
        assertTrue(again.isFinishing());
        assertEquals(UserLoginActivity.class, follow(again).getClass());
    }

    /**
     * The first page carries the skip label and the second the next label. Pressing next on the
     * second page finishes the teaser, marks the app initialized and opens the main screen.
     */
    @Test
    public void teaserShowsTwoPagesThenOpensMain() throws Exception {
        TeaserActivity teaser = start(TeaserActivity.class);
        TextView next = (TextView) teaser.findViewById(R.id.next);
        assertTrue(screenText(teaser).contains("和亲友家庭分享"));
        assertEquals(string(R.string.Teaser_skip), next.getText().toString());

        ((ViewPager) teaser.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Lets the page change's callbacks run before the label and text are read.
        idle();
        assertTrue(screenText(teaser).contains("记录全家的时光"));
        assertEquals(string(R.string.Teaser_next), next.getText().toString());

        click(teaser, R.id.next);
        assertTrue(teaser.isFinishing());
        assertTrue(app.isInitialized());
        assertEquals(LanvevoMainActivity.class, follow(teaser).getClass());
    }

    /**
     * An e-mail sign-in leaves the main screen showing the family name.
     */
    @Test
    public void signInWithEmailOpensTheFamily() throws Exception {
        backend.addFamily("登录之家", "Mom", "妈妈", "signin@a.com", "secret");
        Activity setup = start(SetupActivity.class);
        type(setup, R.id.email, "signin@a.com");
        type(setup, R.id.password, "secret");
        click(setup, R.id.signinButton);

        Activity main = follow(setup);
        assertEquals(LanvevoMainActivity.class, main.getClass());
        assertTrue(screenText(main).contains("登录之家"));
        // The remembered account and the current user id both come from this sign-in, and the id
        // is checked against the backend's record for the address.
        assertEquals("signin@a.com", app.getUserAccount());
        assertEquals(backend.findByLogin("signin@a.com").id, app.getCurUserId());
    }

    /**
     * Six refusals on the same Setup screen. The first three get input-check messages: an empty
     * address, a bad format and an empty password. The last three get messages for an unknown
     * account, an account with no password and a locked account.
     */
    @Test
    public void signInRefusesBadInputAndShowsServerCodes() {
        backend.addFamily("无密码之家", "Dad", "爸爸", "nopwd@a.com", null);
        backend.addFamily("锁定之家", "Dad", "爸爸", "locked@a.com", "secret");
        backend.lockAccount("locked@a.com", true);
        Activity setup = start(SetupActivity.class);

        // The test expects a lone space to count as an empty address.
        assertEquals(string(R.string.valid_email_not_empty), signInToast(setup, " ", "secret"));
        // "nobody@a" has no dot after the @, which makes it the format error case.
        assertEquals(string(R.string.valid_email_format_error), signInToast(setup, "nobody@a", "secret"));
        assertEquals(string(R.string.valid_password_not_empty), signInToast(setup, "nobody@a.com", " "));
        assertEquals(string(R.string.userlogin_toast_postingAccountnotFound), signInToast(setup, "nobody@a.com", "secret"));
        assertEquals(string(R.string.userlogin_toast_postingpwderror), signInToast(setup, "nopwd@a.com", "secret"));
        assertEquals(string(R.string.userlogin_toast_postingAccountLock), signInToast(setup, "locked@a.com", "secret"));
        // No token and no started activity show that none of the six attempts signed in.
        assertNull(app.getUserToken());
        assertNull(nextStarted(setup));
    }

    /**
     * After the token is dropped the login screen opens with the address filled in. A locked
     * account is refused first. After unlocking, the sign-in goes through with the save-login-name
     * box unchecked.
     */
    @Test
    public void signInAgainWhenTheTokenIsGone() throws Exception {
        signIn("再次登录之家", "again@a.com");
        app.setUserToken(null);
        Activity login = follow(start(LanvevoMainActivity.class));
        assertEquals(UserLoginActivity.class, login.getClass());
        assertEquals("again@a.com", text(login, R.id.email));

        // Typed once, the password serves both sign-in attempts below.
        type(login, R.id.password, "secret");
        backend.lockAccount("again@a.com", true);
        assertEquals(string(R.string.userlogin_toast_postingAccountLock), toastAfter(login, R.id.signinButton));
        backend.lockAccount("again@a.com", false);
        ((CheckBox) login.findViewById(R.id.saveLoginName)).setChecked(false);
        click(login, R.id.signinButton);
        Activity main = follow(login);
        assertTrue(screenText(main).contains("再次登录之家"));
        assertEquals(backend.findByLogin("again@a.com").id, app.getCurUserId());
        // With saveLoginName unchecked, the app keeps no sign-in record.
        assertNull(app.getSigninRecord());
    }

    // a bound QQ account signs in at once
    @Test
    public void boundQqAccountSignsIn() throws Exception {
        Records.User user = backend.addFamily("QQ之家", "Dad", "爸爸", "qq@a.com", "secret");
        // Clearing this id first means the bindSocial call below makes the only binding for it.
        unbind("QQ", QQ_OPENID);
        backend.bindSocial(user.id, "QQ", QQ_OPENID);
        Activity start = start(StartActivity.class);
        click(start, R.id.view_sign_tencent);

        Activity main = follow(start);
        assertTrue(screenText(main).contains("QQ之家"));
        // The signed-in user is the one the binding points to.
        assertEquals(user.id, app.getCurUserId());
    }

    // QQ from Setup, not yet bound (1009): bound to an existing account, with the keyboard's done key
    @Test
    public void newQqAccountBindsToAnExistingOne() throws Exception {
        Records.User user = backend.addFamily("绑定之家", "Mom", "妈妈", "bindme@a.com", "secret");
        unbind("QQ", QQ_OPENID);
        Activity setup = start(SetupActivity.class);
        click(setup, R.id.signQQ);
        Activity bind = follow(setup);
        assertEquals(SocialAccountBindActivity.class, bind.getClass());

        // Chooses the has-account branch. btnCreate then moves to its e-mail and password step.
        click(bind, R.id.rbtn_hasAccount);
        click(bind, R.id.btnCreate);
        type(bind, R.id.edtEmail, "nobody@a.com");
        type(bind, R.id.edtPassword, "secret");
        // An unknown address gets the bind screen's own not-found message instead of a sign-in.
        assertEquals(string(R.string.bind_toast_postingAccountnotFound), toastAfter(bind, R.id.btnSave));

        type(bind, R.id.edtEmail, "bindme@a.com");
        ((TextView) bind.findViewById(R.id.edtPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Activity main = follow(bind);
        assertTrue(screenText(main).contains("绑定之家"));
        // The binding now points at the existing user rather than a new one.
        assertEquals(user.id, bindingOf("QQ", QQ_OPENID).userId);
    }

    // Weibo from Start, not yet bound (1009): a new family from the Weibo profile, with no avatar
    @Test
    public void newWeiboAccountRegistersAFamily() throws Exception {
        unbind("WEIBO", WEIBO_UID);
        Activity start = start(StartActivity.class);
        click(start, R.id.view_sign_sina);
        Activity setup = follow(start);
        assertEquals(FamilySetupActivity.class, setup.getClass());
        // The family name field starts filled from the Weibo profile, and the test then replaces
        // it.
        assertEquals("微博用户的一家", text(setup, R.id.edtName));

        type(setup, R.id.edtName, "微博注册之家");
        next(setup, R.id.btnCreate, R.id.conChooseRole);
        click(setup, R.id.btnSon);
        // Choosing a role carries the profile's nickname into the first-name field.
        assertEquals("微博用户", text(setup, R.id.edtFirstName));
        click(setup, R.id.btnNext);

        Activity main = follow(setup);
        assertTrue(screenText(main).contains("微博注册之家"));
        Records.User user = backend.users.get(bindingOf("WEIBO", WEIBO_UID).userId);
        assertEquals("Son", user.familyRole);
        assertEquals("微博用户", user.name);
        // Nothing was uploaded, so the user's picture reference stays null.
        assertNull(user.picture);
    }

    /**
     * Stores a 40x40 JPEG as a resource through addActivity so that it has a URL, and passes that
     * URL as avatarUrl. After sign-up, the user's picture must have the same byte count, which
     * shows the downloaded avatar was uploaded unchanged.
     */
    @Test
    public void socialSignUpFromTheBindScreenSendsTheDownloadedAvatar() throws Exception {
        unbind("QQ", QQ_OPENID);
        Records.User poster = backend.addFamily("头像来源之家", "Dad", "爸爸", "avatar-src@a.com", "secret");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // compress writes into jpeg, whose size is the byte count the last assertion expects.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String resId = backend.addActivity(poster.id, "头像", jpeg.toByteArray()).resId;
        SocialAccount qq = new SocialAccount();
        qq.setAuthType(Constants.AuthType.QQ);
        qq.setAccessToken("qq-token");
        qq.setExpireTime("7776000");
        qq.setOpenId(QQ_OPENID);

        // as SetupActivity hands over a QQ profile
        Activity bind = start(SocialAccountBindActivity.class, new Intent(app, SocialAccountBindActivity.class)
                .putExtra("familyName", "头像之家").putExtra("nickName", "小明").putExtra("socialAuth", true)
                .putExtra("avatarUrl", backend.baseUrl() + "/static/" + resId + "_s120").putExtra("sa", qq));
        // The new-account branch: btnCreate hands the profile to the family setup wizard that
        // follow returns.
        click(bind, R.id.rbtn_newAccount);
        click(bind, R.id.btnCreate);
        Activity setup = follow(bind);
        next(setup, R.id.btnCreate, R.id.conChooseRole);
        click(setup, R.id.btnDaughter);
        click(setup, R.id.btnNext);

        follow(setup);
        Records.User user = backend.users.get(bindingOf("QQ", QQ_OPENID).userId);
        // The family takes the name passed as the familyName extra, not the nickname.
        assertEquals("头像之家", backend.families.get(user.familyId).name);
        assertEquals(jpeg.size(), backend.resources.get(user.picture).bytes.length);
    }

    /**
     * Walks the three wizard pages in order: family name, then role with first name, then e-mail
     * and password.
     */
    @Test
    public void registerAFamily() throws Exception {
        Activity wizard = follow(start(SetupActivity.class), R.id.registerLayout);
        type(wizard, R.id.edtName, "注册之家");
        next(wizard, R.id.btnCreate, R.id.conChooseRole);
        click(wizard, R.id.btnFather);
        type(wizard, R.id.edtFirstName, "大伟");
        click(wizard, R.id.btnNext);
        ImageView avatar = (ImageView) wizard.findViewById(R.id.conAccountInfo).findViewById(R.id.imgAvatar);
        // Choosing father sets the father placeholder avatar, checked by the resource id the
        // drawable was created from.
        assertEquals(R.drawable.fw_setup_avatar_father, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertTrue(screenText(wizard).contains("大伟"));
        // the account step shows only its e-mail and password fields
        assertEquals(View.GONE, wizard.findViewById(R.id.conAccountInfo).findViewById(R.id.et_mobile).getVisibility());

        type(wizard, R.id.edtEmail, "register@a.com");
        type(wizard, R.id.edtPassword, "secret");
        assertEquals(string(R.string.createProfile_toast_postingSuccess), toastAfter(wizard, R.id.btnSave));
        Activity main = follow(wizard);
        assertTrue(screenText(main).contains("注册之家"));
        Records.User user = backend.findByLogin("register@a.com");
        // The father button is stored as the role Dad.
        assertEquals("Dad", user.familyRole);
        assertEquals("大伟", user.name);
        assertEquals(user.id, app.getCurUserId());
    }

    /**
     * Three refusals. A taken family name keeps the wizard on its first page with an error on the
     * field. An address already in use gets a toast. A family name taken after the first check
     * passed is still caught when saving.
     */
    @Test
    public void registrationRefusesTakenNamesAndAnUsedAccount() throws Exception {
        backend.addFamily("已有之家", "Dad", "爸爸", "used@a.com", "secret");
        Activity wizard = follow(start(SetupActivity.class), R.id.registerLayout);
        TextView name = (TextView) wizard.findViewById(R.id.edtName);
        name.setText("已有之家");
        click(wizard, R.id.btnCreate);
        // The error appears only after the name check finishes, so the test waits for it instead
        // of reading at once.
        await(() -> name.getError() != null);
        assertEquals(string(R.string.family_name_has_registered), name.getError().toString());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.conFamilyName).getVisibility());
        // Cleared so that the next await sees only the error the done key produces.
        name.setError(null);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's done key checks the name too
        await(() -> name.getError() != null);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.conFamilyName).getVisibility());

        name.setText("新来之家");
        next(wizard, R.id.btnCreate, R.id.conChooseRole);
        click(wizard, R.id.btnMother);
        type(wizard, R.id.edtFirstName, "小芳");
        click(wizard, R.id.btnNext);
        type(wizard, R.id.edtEmail, "used@a.com");
        type(wizard, R.id.edtPassword, "secret");
        assertEquals(string(R.string.family_toast_userAccountExist), toastAfter(wizard, R.id.btnSave));

        // Added only now, after the wizard's name check passed, so that only the final save can
        // find the name taken.
        backend.addFamily("新来之家", "Dad", "爸爸", "first@a.com", "secret");
        type(wizard, R.id.edtEmail, "second@a.com");
        assertEquals(string(R.string.updatefamily_toast_postingFamilyNameExist), toastAfter(wizard, R.id.btnSave));
        assertFalse(wizard.isFinishing());
        // The wizard stays open, and no user was created for the second address.
        assertNull(backend.findByLogin("second@a.com"));
    }

    // forgot password by e-mail, signed out (the reset flow) and signed in (the reset screen)
    @Test
    public void resetPasswordByEmail() {
        backend.addFamily("忘记密码之家", "Dad", "爸爸", "forgot@a.com", "secret");
        // The first step of ValidationLoginActivity takes the address in its mobile field and
        // hides the e-mail and password fields.
        Activity flow = start(ValidationLoginActivity.class);
        // the reset step shows only its address field
        View step = flow.findViewById(R.id.conAccountInfo);
        assertEquals(View.GONE, step.findViewById(R.id.edtEmail).getVisibility());
        assertEquals(View.GONE, step.findViewById(R.id.edtPassword).getVisibility());
        type(flow, R.id.et_mobile, "forgot@a.com");
        // Scoped to conAccountInfo because a btnSave also exists on the code step.
        click(flow.findViewById(R.id.conAccountInfo), R.id.btnSave);
        confirm();
        await(flow::isFinishing);
        assertEquals(string(R.string.reset_pwd_toast_success), toast());
        // Exactly one message for this address is in the backend's outbox.
        assertEquals(1, outboxCount("forgot@a.com: "));

        signIn("重置邮件之家", "reset@a.com");
        Activity reset = start(ResetPasswordActivity.class);
        // The signed-in reset screen refuses empty and badly formed addresses with the sign-in
        // messages. An unknown address gets reset_pwd_toast_error and the screen stays open.
        assertEquals(string(R.string.valid_email_not_empty), resetToast(reset, ""));
        assertEquals(string(R.string.valid_email_format_error), resetToast(reset, "reset@a"));
        assertEquals(string(R.string.reset_pwd_toast_error), resetToast(reset, "nobody@a.com"));
        assertFalse(reset.isFinishing());
        assertEquals(string(R.string.reset_pwd_toast_success), resetToast(reset, "reset@a.com"));
        await(reset::isFinishing);
        assertEquals(1, outboxCount("reset@a.com: "));
    }

    // forgot password by phone: code by SMS, signed in by code, a new password without the old one
    @Test
    public void resetPasswordByPhoneCode() throws Exception {
        // Registered with a mobile number and no password, so the final hasPwd check shows that
        // the new password was stored.
        Records.User user = backend.addFamily("手机找回之家", "Mom", "妈妈", "13900000007", null);
        Activity flow = codeStep("13900000007");
        assertTrue(screenText(flow).contains("13900000007"));

        // The delivered text carries the backend's code, and SmsReceiver copies its first run of 4
        // to 8 digits into the code field. The save click below therefore works without any
        // typing.
        deliverSms("【家庭相册】您的验证码是" + backend.codes.get("13900000007"));
        click(flow.findViewById(R.id.conValidationCode), R.id.btnSave);
        Activity edit = follow(flow);
        assertEquals(EditPasswordActivity.class, edit.getClass());
        assertEquals(user.id, app.getCurUserId());
        // Signed in by code, the edit screen hides the current password field.
        assertEquals(View.GONE, edit.findViewById(R.id.currentPassword).getVisibility());

        type(edit, R.id.newPassword, "newsecret");
        type(edit, R.id.confirmNewPassword, "newsecret");
        assertEquals(string(R.string.toast_msg_modify_pwd_success), toastAfter(edit, R.id.footerButton1));
        await(edit::isFinishing);
        assertTrue(backend.findByLogin("13900000007").hasPwd);
    }

    @Test
    public void phoneResetRefusesUnknownNumberAndWrongCode() {
        backend.addFamily("错码之家", "Dad", "爸爸", "13900000008", null);
        Activity flow = start(ValidationLoginActivity.class);
        TextView mobile = (TextView) flow.findViewById(R.id.et_mobile);
        // An unregistered number gets an error on the field, not a toast.
        mobile.setText("13900000009");
        click(flow.findViewById(R.id.conAccountInfo), R.id.btnSave);
        await(() -> mobile.getError() != null);
        assertEquals(string(R.string.check_mobile_no_register), mobile.getError().toString());

        flow = codeStep("13900000008");
        // Picks whichever of two fixed codes differs from the backend's code, so the entry is
        // always wrong.
        type(flow, R.id.et_validation_code, "000000".equals(backend.codes.get("13900000008")) ? "111111" : "000000");
        assertEquals("验证码不正确.", toastAfter(flow.findViewById(R.id.conValidationCode), R.id.btnSave));
        // A wrong code neither signs in nor opens another screen.
        assertNull(app.getUserToken());
        assertNull(nextStarted(flow));
    }

    /**
     * After a resend, the outbox holds two messages for the number. One second later the countdown
     * label reads 59.
     */
    @Test
    public void resendingTheCodeKeepsOneCountdown() {
        backend.addFamily("倒计时之家", "Dad", "爸爸", "13900000010", null);
        Activity flow = codeStep("13900000010");
        click(flow.findViewById(R.id.conValidationCode), R.id.bt_refresh);
        // Waits for both the second message and the latest dialog closing before time is advanced.
        await(() -> outboxCount("13900000010: ") == 2 && !ShadowAlertDialog.getLatestDialog().isShowing());

        // Runs the main looper's tasks due within one second, which ticks the countdown once.
        shadowOf(flow.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.str_check_code_countdown, 59), text(flow, R.id.tv_check_code_countdown));
        // typing a code stops the countdown; another code can still be asked for
        type(flow, R.id.et_validation_code, "1");
        assertTrue(flow.findViewById(R.id.bt_refresh).isEnabled());
    }

    @Test
    public void logOutFromTheMoreTab() throws Exception {
        Records.User user = signIn("登出之家", "logout@a.com");
        backend.addActivity(user.id, "今天去公园");
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        // The feed must load first, so there is one cached row in actinfo for log-out to clear.
        await(() -> screenText(main).contains("今天去公园"));
        assertEquals(1, cachedActivities());

        click(main, R.id.more_page_btn);
        ListView rows = (ListView) main.findViewById(R.id.tabMore).findViewById(R.id.mainEventList);
        // Finds the log-out row by its title rather than by position.
        for (int i = 0; i < rows.getCount(); i++) {
            if (string(R.string.menu_logout).equals(((SettingItem) rows.getItemAtPosition(i)).getTitle())) {
                rows.performItemClick(null, i, i);
            }
        }
        confirm();

        // Log-out reopens LanvevoMainActivity, which with no session routes on to Setup.
        Activity home = follow(main);
        assertEquals(LanvevoMainActivity.class, home.getClass());
        Activity setup = follow(home);
        assertEquals(SetupActivity.class, setup.getClass());
        // The address stays filled in on Setup, while the stored account and token are gone and
        // the cache is empty.
        assertEquals("logout@a.com", text(setup, R.id.email));
        assertNull(app.getUserAccount());
        assertNull(app.getUserToken());
        assertEquals(0, cachedActivities());
    }

    @Test
    public void logOutFromTheGlobalMenu() throws Exception {
        signIn("菜单登出之家", "menu-logout@a.com");
        Activity menu = start(GlobalMenuActivity.class);
        ListView rows = list(menu.getWindow().getDecorView());
        // The rows fill in after the activity starts, so the test waits for the log-out label.
        await(() -> screenText(menu).contains(string(R.string.menu_logout)));
        int last = rows.getCount() - 1;
        // Log-out is the last row here, and a real row view is built from the adapter for the
        // click.
        rows.performItemClick(rows.getAdapter().getView(last, null, rows), last, last);
        confirm();

        // Two hops: the menu opens the main screen, which then routes to Setup.
        assertEquals(SetupActivity.class, follow(follow(menu)).getClass());
        assertNull(app.getUserToken());
    }

    // ---- helpers ----

    /** Clicks a wizard's button and waits for its next page. */
    private static void next(Activity a, int button, int page) {
        click(a, button);
        await(() -> a.findViewById(page).getVisibility() == View.VISIBLE);
    }

    /**
     * Clicks the view and returns the activity that the click started.
     */
    private static Activity follow(Activity from, int clicked) throws ClassNotFoundException {
        click(from, clicked);
        return follow(from);
    }

    private static String toastAfter(Activity a, int button) {
        return toastAfter(a.getWindow().getDecorView(), button);
    }

    /** The text of the toast that the click shows. */
    private static String toastAfter(View parent, int button) {
        // Resetting first makes toast() return only a toast that this click showed.
        ShadowToast.reset();
        click(parent, button);
        await(() -> toast() != null);
        return toast();
    }

    private static String signInToast(Activity setup, String email, String password) {
        type(setup, R.id.email, email);
        type(setup, R.id.password, password);
        return toastAfter(setup, R.id.signinButton);
    }

    private static String resetToast(Activity reset, String email) {
        type(reset, R.id.email, email);
        return toastAfter(reset, R.id.btn_submit);
    }

    /** ValidationLoginActivity with a registered mobile typed, confirmed and its code sent. */
    private static Activity codeStep(String mobile) {
        Activity flow = start(ValidationLoginActivity.class);
        type(flow, R.id.et_mobile, mobile);
        click(flow.findViewById(R.id.conAccountInfo), R.id.btnSave);
        confirm();
        await(() -> flow.findViewById(R.id.conValidationCode).getVisibility() == View.VISIBLE);
        return flow;
    }

    /** The fixed identity of a sign-in stand-in may be bound by an earlier test. */
    private static void unbind(String authType, String openId) {
        synchronized (backend) {
            // removeIf drops every matching binding, so duplicates go too.
            backend.bindings.removeIf(b -> b.authType.equals(authType) && b.openId.equals(openId));
        }
    }

    private static Records.Binding bindingOf(String authType, String openId) {
        synchronized (backend) {
            for (Records.Binding b : backend.bindings) {
                if (b.authType.equals(authType) && b.openId.equals(openId)) {
                    return b;
                }
            }
        }
        // null when no binding matches. The callers dereference the result at once, so a missing
        // binding fails the test there.
        return null;
    }

    private static int outboxCount(String prefix) {
        int n = 0;
        synchronized (backend) {
            for (String s : backend.outbox) {
                n += s.startsWith(prefix) ? 1 : 0;
            }
        }
        return n;
    }

    private int cachedActivities() {
        // Counts the rows of the local actinfo table. try-with-resources closes the cursor.
        try (Cursor c = app.getDbHelper().getWritableDatabase().rawQuery("select count(*) from actinfo", null)) {
            // count(*) always yields exactly one row, so moveToFirst needs no check.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

}
