/*
 * Robolectric tests that drive the settings, account binding and password screens against a shared
 * backend and check both the screens and the backend's records. The tests change backend records
 * only while holding the backend's lock. The helpers sign in a QQ-only account, free the app's QQ
 * identity, tap list rows after forcing a layout, hand a closed screen's result back to the screen
 * that started it, and deliver the last SMS sent to a number. Each account is built from unique
 * ids, so tests don't see each other's users.
 */
package com.lanvevo.meijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanvevo.meijia.activity.AccountBindActivity;
import com.lanvevo.meijia.activity.BindEmailActivity;
import com.lanvevo.meijia.activity.BindMobileActivity;
import com.lanvevo.meijia.activity.EditPasswordActivity;
import com.lanvevo.meijia.activity.GlobalMenuActivity;
import com.lanvevo.meijia.activity.SettingsActivity;
import com.lanvevo.meijia.activity.SettingsBindSocialAcountActivity;
import com.lanvevo.meijia.activity.StartActivity;
import com.lanvevo.meijia.activity.UnBindMobileActivity;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.Result;
import com.lanvevo.meijia.model.SocialAccount;
import com.lanvevo.meijia.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Records;

/** Settings, account binding, password. */
public class SettingsTest extends AppTest {

    /** A signed-in user made by a QQ sign-in: no login of its own, no password. */
    private Records.User qqUser() {
        // One unique id serves as the family name suffix, the login, and the QQ open id, so each
        // call makes a fresh account and a fresh binding.
        String id = unique("qq");
        Records.User u = backend.addFamily("家" + id, "Dad", "爸爸", id, null);
        // Clearing the login and mobile leaves the QQ binding as the account's only way to sign
        // in, which is what makes the password row disappear and the last-login warning appear.
        synchronized (backend) {
            u.loginId = null;
            u.mobile = null;
        }
        backend.bindSocial(u.id, "QQ", id);
        SocialAccount sa = new SocialAccount();
        sa.setAuthType(Constants.AuthType.QQ);
        sa.setOpenId(id);
        sa.setAccessToken("t" + id);
        sa.setExpireTime("3600");
        // The sign-in goes through the QQ binding just made, and saveLoginInfo stores its result
        // as the app's login, using a throwaway created activity as its context.
        Result<FamilyCreateResult> r = MeijiaServices.getInstance().authLogin(sa, "device");
        StartActivity.saveLoginInfo(app, Robolectric.buildActivity(Activity.class).create().get(), r.getData(), null);
        return u;
    }

    /** The app's local QQ identity is bound to nobody. */
    private static void freeQq() {
        synchronized (backend) {
            // This drops the QQ binding of every user, so a bind from the app's QQ identity is not
            // refused as already bound to an earlier test's account.
            backend.bindings.removeIf(b -> "QQ".equals(b.authType));
        }
    }

    /** Taps the list row whose first text is label. */
    static void clickRow(Activity a, String label) {
        ListView lv = list(a.getWindow().getDecorView());
        // A ListView makes no child views until it is measured and laid out, so without this
        // getChildCount would be 0. The 4000-pixel height gives the rows room to get views.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            // The row's texts must start with the label and then a line break, so a label that is
            // only the start of another row's first text does not match.
            if (screenText(lv.getChildAt(i)).startsWith(label + "\n")) {
                lv.performItemClick(lv.getChildAt(i), i, 0);
                idle();
                return;
            }
        }
        // The message carries the whole screen's text, so a failure shows which rows were there.
        throw new AssertionError("no row " + label + " in " + screenText(a));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Hands the screen's result to the one that started it, as Android does when it closes. */
    private static void returnResult(Activity from, Activity to, Intent started) {
        // A result is only handed back once the screen has closed, so the test first checks that
        // it is finishing.
        assertTrue(from.isFinishing());
        // This calls the starting screen's onActivityResult with the result code and data the
        // closed screen set.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** The SMS the server sent last to that number arrives on the phone (a GSM deliver PDU, UCS-2 text). */
    private void receiveSms(String mobile) {
        String body = null;
        synchronized (backend) {
            // The whole outbox is scanned and the last matching message wins. For example,
            // "13912345678: text" gives the body "text". If nothing matches, null is delivered.
            for (String m : backend.outbox) {
                if (m.startsWith(mobile + ": ")) {
                    body = m.substring(mobile.length() + 2);
                }
            }
        }
        deliverSms(body);
    }

    // ---- settings ----

    @Test
    public void menuOpensSettingsWhoseRowsOpenTheirScreens() throws Exception {
        user("menu");
        GlobalMenuActivity menu = start(GlobalMenuActivity.class);
        // The loading text is gone, so the menu rows are in place before one is tapped.
        assertFalse(screenText(menu).contains(string(R.string.common_press_load)));
        clickRow(menu, string(R.string.menu_settings));
        assertTrue(menu.isFinishing());
        Activity settings = startNext();
        assertEquals(SettingsActivity.class, settings.getClass());
        assertTrue(screenText(settings).contains(string(R.string.edit_login_password)));

        ListView lv = list(settings.getWindow().getDecorView());
        // Passing the row back as the convertView for position 2 checks that the adapter sets the
        // divider again when it reuses a view.
        View row = lv.getAdapter().getView(3, null, lv); // the social binding row, the last of its section
        assertEquals(View.GONE, row.findViewById(R.id.divider).getVisibility());
        assertEquals(View.VISIBLE, lv.getAdapter().getView(2, row, lv).findViewById(R.id.divider).getVisibility());
        clickRow(settings, string(R.string.setting_password));
        assertEquals(EditPasswordActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        clickRow(settings, string(R.string.shareSettings));
        assertEquals(SettingsBindSocialAcountActivity.class.getName(),
                nextStarted(settings).getComponent().getClassName());
        clickRow(settings, string(R.string.common_reback));
        Intent mail = nextStarted(settings);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // From here on, startActivity throws when no app resolves the intent. The second tap must
        // cope with that and not close the settings screen.
        shadowOf(app).checkActivities(true); // no mail app on this device
        clickRow(settings, string(R.string.common_reback));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void accountWithoutOwnLoginHasNoPasswordRowAndIsWarnedBeforeUnbindingItsLastLogin() {
        qqUser();
        SettingsActivity settings = start(SettingsActivity.class);
        // No password row is shown, because the QQ user has no login of its own.
        assertFalse(screenText(settings).contains(string(R.string.edit_login_password)));

        SettingsBindSocialAcountActivity bind = start(SettingsBindSocialAcountActivity.class);
        assertEquals(string(R.string.bindStatus), text(bind, R.id.tvBindQQStatus));
        click(bind, R.id.bindQQLayout);
        // The message is the last-login warning rather than the plain ask_unbind one, because QQ
        // is this account's only way in.
        assertEquals(string(R.string.ask_unbind_set_loginid, string(R.string.bindQQTitle)),
                shadowOf(dialog()).getMessage().toString());
    }

    // ---- account binding ----

    @Test
    public void settingsBindsAndUnbindsQq() {
        freeQq();
        Records.User u = user("qqb");
        SettingsBindSocialAcountActivity a = start(SettingsBindSocialAcountActivity.class);
        assertEquals(string(R.string.unbindStatus), text(a, R.id.tvBindQQStatus));

        click(a, R.id.bindQQLayout);
        assertEquals(string(R.string.bindStatus), text(a, R.id.tvBindQQStatus));
        assertTrue(backend.bindings.stream().anyMatch(b -> b.userId.equals(u.id) && "QQ".equals(b.authType)));

        click(a, R.id.bindQQLayout);
        assertEquals(string(R.string.ask_unbind, string(R.string.bindQQTitle)), shadowOf(dialog()).getMessage().toString());
        // Holding the backend's lock stalls the server's unbind, so the progress dialog can be
        // seen while the request is in flight. Idling only the main looper runs the tap without
        // waiting for it.
        synchronized (backend) { // the server is still working on the unbind
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // Once the lock is released, idle() lets the unbind finish, the dialog close and the toast
        // appear.
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(string(R.string.unbind_success), toast());
        assertEquals(string(R.string.unbindStatus), text(a, R.id.tvBindQQStatus));
        assertFalse(backend.bindings.stream().anyMatch(b -> b.userId.equals(u.id)));
    }

    @Test
    public void qqBoundToAnotherAccountIsRefused() {
        freeQq();
        Records.User first = user("qqa");
        click(start(SettingsBindSocialAcountActivity.class), R.id.bindQQLayout);
        user("qqc");
        SettingsBindSocialAcountActivity a = start(SettingsBindSocialAcountActivity.class);
        // The second account taps bind while the first still holds the app's QQ identity.
        click(a, R.id.bindQQLayout);
        assertEquals(string(R.string.bind_has_binded), toast());
        assertEquals(string(R.string.unbindStatus), text(a, R.id.tvBindQQStatus));
        assertTrue(backend.bindings.stream().anyMatch(b -> b.userId.equals(first.id) && "QQ".equals(b.authType)));
    }

    @Test
    public void failedUnbindShowsItsToastAndKeepsTheBinding() {
        Records.User u = user("unb");
        backend.bindSocial(u.id, "WEIBO", unique("wb"));
        AccountBindActivity hub = start(AccountBindActivity.class);
        assertEquals(string(R.string.bindStatus), text(hub, R.id.tv_sina));
        // Ending the sessions after the hub has loaded makes the unbind request fail, while the
        // hub still shows the bound status it loaded.
        endSessions(u);
        click(hub, R.id.rl_sina);
        confirm();
        assertEquals(string(R.string.unbind_fail), toast());
        assertEquals(string(R.string.bindStatus), text(hub, R.id.tv_sina));
        // The Weibo binding is still the user's only one.
        assertEquals(1, backend.bindings.stream().filter(b -> b.userId.equals(u.id)).count());
    }

    @Test
    public void hubBindsAnEmailAndKeepsItForTheNextVisit() {
        Records.User u = user("mail");
        AccountBindActivity hub = start(AccountBindActivity.class);
        click(hub, R.id.rl_email_s);
        Intent started = nextStarted(hub);
        BindEmailActivity bind = start(BindEmailActivity.class, started);
        // The domain is a reserved test domain, and the unique prefix keeps the address from
        // clashing with other accounts.
        String email = unique("new") + "@test.example";
        type(bind, R.id.et_bind_email, email);
        click(bind, R.id.footerButton1);
        assertEquals(email, u.email);
        assertEquals("2", u.emailStatus);
        // The server mails the new address, and the outbox entry starts with that address.
        assertTrue(backend.outbox.stream().anyMatch(m -> m.startsWith(email + ": ")));

        returnResult(bind, hub, started);
        assertEquals(string(R.string.str_bind_pwd_no_valid), text(hub, R.id.tv_email_s));
        click(hub, R.id.rl_email_s);
        // On the second visit, the bind screen shows the address already bound.
        BindEmailActivity again = start(BindEmailActivity.class, nextStarted(hub));
        assertEquals(email, text(again, R.id.et_bind_email));
    }

    @Test
    public void hubThatCouldNotLoadStillTakesTheBoundEmail() {
        Records.User u = user("mailn");
        // The sessions end before the hub opens, so its load fails. useAccount then signs back in,
        // so the bind itself succeeds, and the hub must update from the returned result although
        // it never loaded.
        endSessions(u);
        AccountBindActivity hub = start(AccountBindActivity.class);
        assertEquals(string(R.string.common_load_error), toast());
        useAccount(u.loginId);
        click(hub, R.id.rl_email_s);
        Intent started = nextStarted(hub);
        BindEmailActivity bind = start(BindEmailActivity.class, started);
        type(bind, R.id.et_bind_email, unique("late") + "@test.example");
        click(bind, R.id.footerButton1);
        returnResult(bind, hub, started);
        assertEquals(string(R.string.str_bind_pwd_no_valid), text(hub, R.id.tv_email_s));
    }

    @Test
    public void verifiedEmailIsUnbound() {
        Records.User u = user("mailv");
        synchronized (backend) {
            u.emailStatus = "3"; // the link in the mail was opened
        }
        AccountBindActivity hub = start(AccountBindActivity.class);
        click(hub, R.id.rl_email_s);
        Intent started = nextStarted(hub);
        BindEmailActivity bind = start(BindEmailActivity.class, started);
        // With a verified address the field is locked, and the button unbinds instead of binding,
        // which clears the user's email.
        assertFalse(bind.findViewById(R.id.et_bind_email).isEnabled());
        click(bind, R.id.footerButton1);
        assertNull(u.email);
        returnResult(bind, hub, started);
        assertEquals(string(R.string.unbindStatus), text(hub, R.id.tv_email_s));
    }

    @Test
    public void emailOfAnotherAccountIsRefused() {
        String taken = user("taken").email;
        Records.User u = user("mail2");
        BindEmailActivity bind = start(BindEmailActivity.class);
        type(bind, R.id.et_bind_email, taken);
        click(bind, R.id.footerButton1);
        assertFalse(bind.isFinishing());
        // The refusal is matched by part of the toast's text.
        assertTrue(toast().contains("其它帐号"));
        // The address stays with the account that already owns it.
        assertNotEquals(taken, u.email);
    }

    @Test
    public void hubBindsAMobileWithTheCodeFromTheSmsThenUnbindsIt() {
        Records.User u = user("mob");
        AccountBindActivity hub = start(AccountBindActivity.class);
        assertEquals(string(R.string.unbindStatus), text(hub, R.id.tv_phone_s));
        click(hub, R.id.rl_phone_s);
        Intent started = nextStarted(hub);
        BindMobileActivity bind = start(BindMobileActivity.class, started);
        // The suffix is 10000000 plus a remainder below 10000000, so it always has 8 digits. For
        // example, a remainder of 1234 gives 13910001234, an 11-digit number.
        String mobile = "139" + (10000000 + (int) (System.nanoTime() % 10000000));
        type(bind, R.id.et_mobile, mobile);
        click(bind, R.id.bt_refresh);
        assertEquals(string(R.string.validation_code_receive_success), toast());
        receiveSms(mobile);
        // The delivered SMS fills the code field, and it must hold the code the backend stored for
        // the number.
        assertEquals(backend.codes.get(mobile), text(bind, R.id.et_checkcode));
        click(bind, R.id.footerButton1);
        assertEquals(mobile, u.mobile);
        returnResult(bind, hub, started);
        assertEquals(mobile, text(hub, R.id.tv_phone_s));

        click(hub, R.id.rl_phone_s);
        started = nextStarted(hub);
        UnBindMobileActivity unbind = start(UnBindMobileActivity.class, started);
        assertEquals(mobile, text(unbind, R.id.et_bind_mobile));
        // Unbinding asks for confirmation, and the mobile is cleared only after it is confirmed.
        click(unbind, R.id.titleBtnNext);
        confirm();
        assertNull(u.mobile);
        returnResult(unbind, hub, started);
        assertEquals(string(R.string.unbindStatus), text(hub, R.id.tv_phone_s));
    }

    @Test
    public void newNumberFromTheUnbindScreenReachesTheHub() {
        Records.User u = user("chg");
        synchronized (backend) {
            // Here the suffix is 100000000 plus a remainder below 100000000: always 9 digits
            // starting with 1, so the number reads 131 and then 8 digits.
            u.mobile = "13" + (100000000 + (int) (System.nanoTime() % 100000000));
        }
        AccountBindActivity hub = start(AccountBindActivity.class);
        click(hub, R.id.rl_phone_s);
        Intent started = nextStarted(hub);
        UnBindMobileActivity unbind = start(UnBindMobileActivity.class, started);
        click(unbind, R.id.footerButton1);
        Intent next = nextStarted(unbind);
        // FORWARD_RESULT hands the bind screen's result straight to the hub, since the unbind
        // screen closes. That is why the hub's own starting intent is used when the result comes
        // back.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(unbind.isFinishing());

        BindMobileActivity bind = start(BindMobileActivity.class, next);
        String mobile = "158" + (10000000 + (int) (System.nanoTime() % 10000000));
        type(bind, R.id.et_mobile, mobile);
        click(bind, R.id.bt_refresh);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(bind.findViewById(R.id.bt_refresh).isEnabled());
        click(bind, R.id.bt_refresh); // a second code, after the first countdown ended
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(string(R.string.str_refresh_check_code_countdown, 59), text(bind, R.id.bt_refresh));
        assertFalse(bind.findViewById(R.id.bt_refresh).isEnabled());
        // The latest code stored for the number is typed, which is the one sent by the second
        // request.
        type(bind, R.id.et_checkcode, backend.codes.get(mobile));
        click(bind, R.id.footerButton1);
        returnResult(bind, hub, started);
        assertEquals(mobile, text(hub, R.id.tv_phone_s));
        assertEquals(mobile, u.mobile);
    }

    @Test
    public void wrongCodeNumberOfAnotherAccountAndTooManyCodesAreRefused() {
        Records.User u = user("mobx");
        BindMobileActivity bind = start(BindMobileActivity.class);
        String mobile = "137" + (10000000 + (int) (System.nanoTime() % 10000000));
        type(bind, R.id.et_mobile, mobile);
        click(bind, R.id.bt_refresh);
        String code = backend.codes.get(mobile);
        // This picks a code that differs from the real one: if the real code is 111111, it types
        // 222222.
        type(bind, R.id.et_checkcode, code.equals("111111") ? "222222" : "111111");
        click(bind, R.id.footerButton1);
        assertEquals(string(R.string.mobile_bind_check_code_failed), toast());
        assertFalse(bind.isFinishing());
        assertNull(u.mobile);

        Records.User other = user("mobo");
        synchronized (backend) {
            other.mobile = mobile;
        }
        // A different account is signed in while the same bind screen stays open. The code is
        // right, but the number now belongs to another account, so the bind fails and that account
        // keeps it.
        signIn("家" + unique("mobz"), unique("mobz") + "@test.example");
        type(bind, R.id.et_checkcode, code);
        click(bind, R.id.footerButton1);
        assertEquals(string(R.string.mobile_bind_fail), toast());
        assertEquals(mobile, other.mobile);

        for (int i = 0; i < 4; i++) {
            click(bind, R.id.bt_refresh);
        }
        assertEquals(string(R.string.validation_code_receive_success), toast());
        click(bind, R.id.bt_refresh);
        assertEquals(string(R.string.validation_code_send_limit), toast());
    }

    // ---- password ----

    @Test
    public void settingsChangesThePassword() {
        user("pwd");
        SettingsActivity settings = start(SettingsActivity.class);
        clickRow(settings, string(R.string.setting_password));
        EditPasswordActivity edit = start(EditPasswordActivity.class, nextStarted(settings));
        // An account with a password must give the current one. The test types "secret" as the
        // password the account was given.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.currentPassword).getVisibility());
        type(edit, R.id.currentPassword, "secret");
        type(edit, R.id.newPassword, "secret2");
        type(edit, R.id.confirmNewPassword, "secret2");
        click(edit, R.id.footerButton1);
        assertEquals(string(R.string.toast_msg_modify_pwd_success), toast());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void accountWithoutPasswordSetsOneFromTheHub() {
        Records.User u = qqUser();
        AccountBindActivity hub = start(AccountBindActivity.class);
        assertEquals(string(R.string.str_account_info_pwd_null), text(hub, R.id.tv_pwd_s));
        click(hub, R.id.rl_pwd_s);
        Intent started = nextStarted(hub);
        EditPasswordActivity edit = start(EditPasswordActivity.class, started);
        // The QQ user has no password, so the current-password field is hidden. An empty form, and
        // then two new passwords that differ, are each refused without setting a password or
        // closing the screen.
        assertEquals(View.GONE, edit.findViewById(R.id.currentPassword).getVisibility());
        click(edit, R.id.footerButton1);
        assertEquals(string(R.string.valid_password_not_empty), toast());
        type(edit, R.id.newPassword, "first1");
        type(edit, R.id.confirmNewPassword, "first2");
        click(edit, R.id.footerButton1);
        assertEquals(string(R.string.valid_password_not_same), toast());
        // Both parts must be false: no password was set, and the screen is still open.
        assertFalse(u.hasPwd || edit.isFinishing());
        type(edit, R.id.confirmNewPassword, "first1");
        click(edit, R.id.footerButton1);
        assertTrue(u.hasPwd);
        returnResult(edit, hub, started);
        // After the result is returned, the hub shows that the account now has a password.
        assertEquals(string(R.string.str_bind_pwd_has_pwd), text(hub, R.id.tv_pwd_s));
    }

    @Test
    public void refusedPasswordChangeKeepsTheScreenOpen() {
        Records.User u = user("pwdx");
        EditPasswordActivity edit = start(EditPasswordActivity.class);
        type(edit, R.id.currentPassword, "secret");
        type(edit, R.id.newPassword, "secret3");
        type(edit, R.id.confirmNewPassword, "secret3");
        // The fields are filled before the sessions end, so only the request itself fails. The
        // screen stays open and sets no result.
        endSessions(u);
        click(edit, R.id.footerButton1);
        assertEquals(string(R.string.dialog_msg_modify_pwd_failed), toast());
        assertFalse(edit.isFinishing());
        assertNull(shadowOf(edit).getResultIntent());
    }
}
