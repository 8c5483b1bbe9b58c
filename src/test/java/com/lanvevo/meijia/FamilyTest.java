/*
 * Drives the app's family screens through Robolectric against the backend shared by the whole run.
 * Each test first seeds families, members, friendships, notices or activities straight into the
 * backend's records and signs the device in. It then opens a screen through the menu, settings or
 * a direct intent, types and taps as a user would, and checks both the screen's visible text and
 * what the backend stored. The row helpers find a list row by its text, scrolling if needed, and
 * tap or long-press it. Every user step ends in idle(), so commands on background threads and the
 * UI work they post finish before the asserts run.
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
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvevo.meijia.activity.FriendHomeListActivity;
import com.lanvevo.meijia.activity.GlobalMenuActivity;
import com.lanvevo.meijia.activity.RecommendFriendActivity;
import com.lanvevo.meijia.activity.SettingsActivity;
import com.lanvevo.meijia.activity.EditNickNameActivity;
import com.lanvevo.meijia.activity.family.EditFamilyActivity;
import com.lanvevo.meijia.activity.family.EditFamilyNameActivity;
import com.lanvevo.meijia.activity.family.EditMemberActivity;
import com.lanvevo.meijia.activity.family.FamilyFriendListActivity;
import com.lanvevo.meijia.activity.family.FamilyFriendsActivity;
import com.lanvevo.meijia.activity.family.FamilyMemberListActivity;
import com.lanvevo.meijia.activity.family.MembersActivity;
import com.lanvevo.meijia.activity.family.invite.InviteFamilyActivity;
import com.lanvevo.meijia.activity.family.invite.InviteMemberActivity;
import com.lanvevo.meijia.activity.family.invite.SearchFamilyActivity;
import com.lanvevo.meijia.activity.family.setup.FamilySetupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import backend.Records;

/** Members, invites, the family profile, friend families. */
public class FamilyTest extends AppTest {

    /**
     * Every account the tests create needs its own login, because one backend keeps the accounts
     * of all tests; unique() keeps these addresses apart.
     */
    private static String mail() {
        return unique("u") + "@example.com";
    }

    /** The shown row of the screen's list that holds the text. */
    private static View row(Activity a, String text) {
        // Only rows the ListView has laid out are searched, so the returned view is one a user
        // could tap. Each round scans the attached children first and only then moves the
        // selection one position on, so a list of 3 items gets 4 scans. If the text never appears,
        // the error shows what the list did show.
        ListView lv = list(a.getWindow().getDecorView());
        for (int p = 0; p <= lv.getCount(); p++) {
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (screenText(lv.getChildAt(i)).contains(text)) {
                    return lv.getChildAt(i);
                }
            }
            // Without idle() the ListView would not lay out again, and the next scan would see the
            // same children.
            lv.setSelection(p);
            idle();
        }
        throw new AssertionError("no row " + text + " in\n" + screenText(lv));
    }

    private static void clickRow(Activity a, String text) {
        ListView lv = list(a.getWindow().getDecorView());
        View row = row(a, text);
        // Once the list has scrolled, a child's index no longer equals its adapter position, so
        // the position is looked up from the view; performItemClick then reaches the screen's item
        // listener as a tap would.
        int position = lv.getPositionForView(row);
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
        idle();
    }

    private static void longClickRow(Activity a, String text) {
        ListView lv = list(a.getWindow().getDecorView());
        View row = row(a, text);
        int position = lv.getPositionForView(row);
        // The long-click listener is called directly, with the position passed as both position
        // and id. The first item of the dialog it opens is then picked; in the tests that use this
        // helper, that item removes the member or the friendship.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    /** Opens a screen of the global menu by its row, as a user does. */
    private Activity fromMenu(int label) throws Exception {
        // The menu row starts its screen through the application, so startNext() reads the intent
        // from there. The second idle() lets that screen's first load from the backend finish.
        clickRow(start(GlobalMenuActivity.class), app.getString(label));
        Activity next = startNext();
        idle();
        return next;
    }

    // ---- family members ----

    @Test
    public void membersShowRoleAgeAndPendingInviteAndOpenTheirScreens() throws Exception {
        // signIn makes Dad with the nickname 爸爸; his role also shows as 爸爸, which is why the
        // expected text below starts with it twice.
        Records.User dad = signIn(unique("成员家"), mail());
        Records.User son = backend.addMember(dad.familyId, "Son", "小明");
        // 5 × 366 days is slightly more than five years, so the son is shown as 5 with a countdown
        // to his next birthday.
        son.birthday = System.currentTimeMillis() - 5L * 366 * 86400000L;
        Calendar soon = Calendar.getInstance(); // turns 5 in ten days
        soon.add(Calendar.YEAR, -5);
        soon.add(Calendar.DATE, 10);
        // Five years ago plus ten days has not yet reached the fifth birthday, so the daughter
        // still shows as 4.
        backend.addMember(dad.familyId, "Daughter", "小红").birthday = soon.getTimeInMillis();
        Records.User mom = backend.addMember(dad.familyId, "Mom", "阿芳");
        // Status "W" marks a member who was invited but has not joined; her row shows the resend
        // prompt instead of an age.
        mom.status = "W";

        Activity members = fromMenu(R.string.menu_my_family);
        assertEquals(MembersActivity.class, members.getClass());
        String shown = screenText(members);
        // screenText appends each visible TextView's text followed by a newline in tree order, so
        // a row reads as name, role and age line, one per line.
        assertTrue(shown, shown.contains("爸爸\n爸爸\n小明\n儿子\n5岁，还有") && shown.contains("小红\n女儿\n4岁，还有"));
        assertTrue(shown, shown.contains("阿芳\n妈妈\n重新发送邀请"));

        clickRow(members, "小明");
        Intent edit = nextStarted(members);
        assertEquals(EditMemberActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(son.id, edit.getStringExtra("userId"));

        // On a waiting member's row, the view with id birthday carries the resend prompt. Tapping
        // it must open the invite screen at its "send" step for that member.
        row(members, "阿芳").findViewById(R.id.birthday).performClick();
        Intent resend = nextStarted(members);
        assertEquals(InviteMemberActivity.class.getName(), resend.getComponent().getClassName());
        assertEquals("send", resend.getStringExtra("step"));
        assertEquals(mom.id, resend.getStringExtra("userId"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded as on a device
    public void olderMemberListDeletesAMemberOnLongPress() throws Exception {
        Records.User dad = signIn(unique("删除家"), mail());
        Records.User son = backend.addMember(dad.familyId, "Son", "小刚");
        // The son gets a picture and a birthday, while the daughter gets neither. After he is
        // deleted, her row can reuse his view, and the checks below require his values to be gone
        // from it.
        son.picture = picture(unique("小刚图"));
        son.birthday = System.currentTimeMillis() - 5L * 366 * 86400000L;
        backend.addMember(dad.familyId, "Daughter", "小丽");

        FamilyMemberListActivity screen = start(FamilyMemberListActivity.class);
        longClickRow(screen, "小刚");

        // The long press must delete on the backend, not only remove the row from the screen.
        assertFalse(backend.users.containsKey(son.id));
        assertFalse(screenText(screen).contains("小刚"));
        assertTrue(screenText(screen).contains("爸爸"));
        // 小丽's row now reuses 小刚's and shows no picture or birthday of his
        assertNull(((ImageView) row(screen, "小丽").findViewById(R.id.avatar)).getDrawable());
        assertEquals("", ((TextView) row(screen, "小丽").findViewById(R.id.birthday)).getText().toString());
    }

    // ---- edit a member or one's own profile ----

    @Test
    public void editMemberSavesFieldsAndKeepsAnUnsetBirthday() throws Exception {
        Records.User dad = signIn(unique("编辑家"), mail());
        Records.User kid = backend.addMember(dad.familyId, "Son", "小红");

        // The member to edit is chosen only by the userId extra.
        EditMemberActivity screen = start(EditMemberActivity.class,
                new Intent(app, EditMemberActivity.class).putExtra("userId", kid.id));
        type(screen, R.id.nickName, "红红");
        type(screen, R.id.mobileNumber, "13800001111");
        ((Spinner) screen.findViewById(R.id.familyRole)).setSelection(3);
        click(screen, R.id.photoPicker);
        // The first item of the picker's dialog starts the pick. The result then hands back a
        // 40×40 bitmap under "data", the way a thumbnail comes back from a pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // footerButton1 saves. A success toast and a finishing screen mean the backend accepted
        // every field.
        click(screen, R.id.footerButton1);

        assertEquals(app.getString(R.string.toast_msg_modify_userinfo_success), toast());
        assertTrue(screen.isFinishing());
        assertEquals("红红", kid.nickName);
        assertEquals("13800001111", kid.mobile);
        assertEquals("Daughter", kid.familyRole);
        // No birthday was picked, so the saved member must still have none.
        assertNull(kid.birthday);
        // The picked bitmap must be uploaded as a resource and linked to the member as their
        // picture.
        assertTrue(backend.resources.get(kid.picture).bytes.length > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded as on a device
    public void picksThatGiveNoPictureNeitherPassTheLastOneNorCrash() throws Exception {
        Records.User dad = signIn(unique("选图家"), mail());
        EditMemberActivity screen = start(EditMemberActivity.class,
                new Intent(app, EditMemberActivity.class).putExtra("userId", dad.id));
        // A good pick comes first, so the next pick has an earlier file that it could wrongly
        // reuse.
        pickPhoto(screen, new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // the album answers with no picture: the last pick's file is not taken for one
        pickPhoto(screen, new Intent());
        assertEquals(app.getString(R.string.picture_load_thumbnail_failed), toast());
        // an app whose photos have no file path
        ShadowContentResolver.registerProviderInternal("photos.example", new QueryProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The cursor has only an _id column, so the app finds no path for the picked
                // photo. The screen must stay open instead of failing.
                MatrixCursor c = new MatrixCursor(new String[] { "_id" });
                c.addRow(new Object[] { 1 });
                return c;
            }
        });
        pickPhoto(screen, new Intent().setData(Uri.parse("content://photos.example/1")));
        assertFalse(screen.isFinishing());
    }

    /**
     * Same steps as a user's pick: open the picker, choose its first item, answer with the given
     * intent, then let the app's decoding and upload run.
     */
    private static void pickPhoto(Activity screen, Intent answer) {
        click(screen, R.id.photoPicker);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK, answer);
        idle();
    }

    @Test
    public void ownProfileFromSettingsAndNickNameScreenSaveTheSignedInUser() throws Exception {
        String login = mail();
        Records.User dad = signIn(unique("本人家"), login);

        Activity settings = start(SettingsActivity.class);
        // The settings row opens the signed-in user's own profile, which is why the login address
        // must appear on the screen that follows.
        clickRow(settings, app.getString(R.string.setting_member_info));
        Activity edit = follow(settings);
        assertTrue(screenText(edit), screenText(edit).contains(login));
        type(edit, R.id.nickName, "老爸");
        click(edit, R.id.footerButton1);
        assertEquals("老爸", dad.nickName);
        assertTrue(edit.isFinishing());

        // The nickname screen gets the current name and the user id through extras. It must save
        // to the backend and return the new name in its result under "nickname".
        EditNickNameActivity nick = start(EditNickNameActivity.class, new Intent(app, EditNickNameActivity.class)
                .putExtra("nickname", "老爸").putExtra("id", dad.id));
        type(nick, R.id.et_edit_nickname, "阿爸");
        click(nick, R.id.footerButton1);
        assertEquals("阿爸", dad.nickName);
        assertEquals(Activity.RESULT_OK, shadowOf(nick).getResultCode());
        assertEquals("阿爸", shadowOf(nick).getResultIntent().getStringExtra("nickname"));
    }

    // ---- add or invite a member ----

    @Test
    public void addChildWithoutAccountFromTheMemberList() throws Exception {
        Records.User dad = signIn(unique("添加家"), mail());
        Activity members = fromMenu(R.string.menu_my_family);
        // On the member list, titleBtnNext opens the add or invite screen.
        click(members, R.id.titleBtnNext);
        Activity invite = follow(members);

        type(invite, R.id.edtFirstName, "小宝");
        click(invite, R.id.btnChooseRole);
        click(invite, R.id.btnSon);
        // With only a name and a role entered, the next button reads as adding the member directly
        // rather than going on to send an invite.
        assertEquals(app.getString(R.string.famaily_add_member), ((TextView) invite.findViewById(R.id.btnNext)).getText().toString());
        click(invite, R.id.btnNext);

        assertEquals(app.getString(R.string.taost_create_family_member_success), toast());
        assertTrue(invite.isFinishing());
        Records.User kid = memberNamed(dad.familyId, "小宝");
        assertEquals("Son", kid.familyRole);
        // A member added without an account is active ("A") at once, unlike an invited member, who
        // stays "W".
        assertEquals("A", kid.status);
        assertNull(kid.birthday); // none was picked
    }

    /**
     * Linear search of the backend's users by family and name. It returns null if there is no such
     * member.
     */
    private static Records.User memberNamed(String familyId, String name) {
        for (Records.User u : backend.users.values()) {
            if (u.familyId.equals(familyId) && name.equals(u.name)) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void inviteMemberByPhoneThenResendByEmail() throws Exception {
        Records.User dad = signIn(unique("邀请家"), mail());
        InviteMemberActivity invite = start(InviteMemberActivity.class);
        type(invite, R.id.edtFirstName, "孩子妈");
        click(invite, R.id.btnChooseRole);
        click(invite, R.id.btnMother);
        click(invite, R.id.btnNext);
        // The edtEmail field also takes phone numbers. A number makes the app hand the invite to
        // an SMS app through ACTION_SENDTO with the message in sms_body.
        type(invite, R.id.edtEmail, "13912345678");
        type(invite, R.id.inviteMsg, "快来");
        click(invite, R.id.btnInvite);

        Intent sms = nextStarted(invite);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13912345678", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("快来"));
        assertTrue(invite.isFinishing());
        Records.User mom = memberNamed(dad.familyId, "孩子妈");
        // The invited member exists on the backend but waits ("W") until she joins.
        assertEquals("W", mom.status);

        Activity members = fromMenu(R.string.menu_my_family);
        // The resend starts from the waiting member's row. The invite screen is expected to be
        // filled in with the number used the first time.
        row(members, "孩子妈").findViewById(R.id.birthday).performClick();
        Activity resend = follow(members);
        assertTrue(screenText(resend), screenText(resend).contains("13912345678"));
        String address = mail();
        type(resend, R.id.edtEmail, address);
        click(resend, R.id.btnInvite);

        assertEquals(app.getString(R.string.dialog_msg_retry_send_invite_info), toast());
        assertTrue(resend.isFinishing());
        // The backend records each mail as "address: text" in outbox, so the newest entry must
        // start with the new address.
        assertTrue(backend.outbox.get(backend.outbox.size() - 1).startsWith(address + ": "));
    }

    @Test
    public void roleChooserStaysOneWhenTheScreenTurns() {
        signIn(unique("转屏家"), mail());
        ActivityController<InviteMemberActivity> invite = Robolectric.buildActivity(InviteMemberActivity.class).setup();
        click(invite.get(), R.id.btnChooseRole);
        // recreate() rebuilds the activity as a rotation does. Opening the chooser again must not
        // add a second copy of it to conChooseRole.
        invite.recreate();
        click(invite.get(), R.id.btnChooseRole);
        assertEquals(1, ((ViewGroup) invite.get().findViewById(R.id.conChooseRole)).getChildCount());
    }

    @Test
    public void inviteToAnAddressWithAnAccountFailsAndStays() throws Exception {
        signIn(unique("重复家"), mail());
        String taken = mail();
        backend.addFamily(unique("别家"), "Mom", "别人", taken, "secret");
        InviteMemberActivity invite = start(InviteMemberActivity.class);
        type(invite, R.id.edtFirstName, "奶奶");
        click(invite, R.id.btnNext);
        // Text that is neither a phone number nor an e-mail address is refused before anything is
        // sent.
        type(invite, R.id.edtEmail, "不是地址");
        click(invite, R.id.btnInvite);
        assertEquals(app.getString(R.string.invalid_phone_or_email), toast());

        // An address that already belongs to an account makes the invite fail, and the screen
        // stays open so the user can correct it.
        type(invite, R.id.edtEmail, taken);
        click(invite, R.id.btnInvite);
        assertEquals(app.getString(R.string.invite_member_createAccount_failToast), toast());
        assertFalse(invite.isFinishing());
    }

    // ---- the role's picture (RoleUtil), as the registration's account step shows it ----

    @Test
    public void registrationShowsTheChosenRolesPictureOnTheAccountStep() throws Exception {
        // Each pair is a role button and the drawable the account step must show for that role.
        int[][] cases = { { R.id.btnFather, R.drawable.fw_setup_avatar_father },
                { R.id.btnMother, R.drawable.fw_setup_avatar_mother } };
        for (int[] c : cases) {
            // Every case starts a fresh registration with its own family name, since names must
            // not repeat.
            FamilySetupActivity setup = start(FamilySetupActivity.class);
            type(setup, R.id.edtName, unique("注册家"));
            click(setup, R.id.btnCreate);
            click(setup, c[0]);
            View profile = setup.findViewById(R.id.conProfileSetup);
            ((TextView) profile.findViewById(R.id.edtFirstName)).setText("我");
            profile.findViewById(R.id.btnNext).performClick();
            idle();
            ImageView avatar = (ImageView) setup.findViewById(R.id.conAccountInfo).findViewById(R.id.imgAvatar);
            // Robolectric's shadow remembers the resource id a drawable was created from, and that
            // id identifies the picture.
            assertEquals(c[1], shadowOf(avatar.getDrawable()).getCreatedFromResId());
        }
    }

    // ---- edit the family ----

    @Test
    public void editFamilyRefusesATakenNameThenSaves() throws Exception {
        Records.User dad = signIn(unique("老名家"), mail());
        String taken = unique("已有家");
        // Another family already holds this name, so the first save must be refused with the
        // name-exists toast and the screen must stay open.
        backend.addFamily(taken, "Dad", "某人", mail(), "secret");
        Activity settings = start(SettingsActivity.class);
        clickRow(settings, app.getString(R.string.setting_family_info));
        Activity edit = follow(settings);
        assertEquals(EditFamilyActivity.class, edit.getClass());

        type(edit, R.id.familyName, taken);
        click(edit, R.id.footerButton1);
        assertEquals(app.getString(R.string.updatefamily_toast_postingFamilyNameExist), toast());
        assertFalse(edit.isFinishing());

        String name = unique("新名家");
        type(edit, R.id.familyName, name);
        click(edit, R.id.footerButton1);
        assertEquals(app.getString(R.string.toast_msg_modify_family_info_success), toast());
        assertTrue(edit.isFinishing());
        assertEquals(name, backend.families.get(dad.familyId).name);
        // Besides the backend, the app's cached current family must carry the new name.
        assertEquals(name, app.getCurFamily().name);
    }

    @Test
    public void familyNameScreenSavesAndReturnsTheName() throws Exception {
        Records.User dad = signIn(unique("短名家"), mail());
        // The family name screen is given its current name and the family id through extras. It
        // returns the saved name in its result.
        EditFamilyNameActivity edit = start(EditFamilyNameActivity.class, new Intent(app, EditFamilyNameActivity.class)
                .putExtra("name", backend.families.get(dad.familyId).name).putExtra("id", dad.familyId));
        String name = unique("改名家");
        type(edit, R.id.et_family_name, name);
        click(edit, R.id.footerButton1);
        assertEquals(name, backend.families.get(dad.familyId).name);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(name, shadowOf(edit).getResultIntent().getStringExtra("name"));
    }

    // ---- two families become friends and see each other's timeline ----

    @Test
    public void twoFamiliesSearchRequestAcceptAndSeeEachOthersTimeline() throws Exception {
        String bName = unique("远方家"), bLogin = mail();
        Records.User b = backend.addFamily(bName, "Mom", "远妈", bLogin, "secret");
        backend.addActivity(b.id, "远方的照片");
        // Married 3 × 366 days ago; the home must show a marriage-age line ("婚龄：").
        backend.families.get(b.familyId).marriedDate = System.currentTimeMillis() - 3L * 366 * 86400000L;
        // The daughter is ten days old and is expected by name on the friend's home.
        backend.addMember(b.familyId, "Daughter", "远宝").birthday = System.currentTimeMillis() - 10L * 86400000L;
        String aName = unique("近处家"), aLogin = mail();
        Records.User a = signIn(aName, aLogin);
        backend.addActivity(a.id, "近处的照片");

        Activity friends = fromMenu(R.string.menu_my_friend_family);
        assertEquals(FamilyFriendsActivity.class, friends.getClass());
        click(friends, R.id.btnsearch_friend);
        Activity search = follow(friends);
        // Only the first four characters of the family's name are typed, so the search must match
        // part of a name.
        type(search, R.id.family_name, bName.substring(0, 4));
        idle();
        row(search, bName).findViewById(R.id.sendInvite).performClick();
        idle();
        assertEquals(app.getString(R.string.toast_add_friend_success), toast());
        assertTrue(search.isFinishing());

        // From here the device acts as family B, so B's token is used to accept.
        useAccount(bLogin);
        // The friend request is the newest notice: type "b", addressed to B's family.
        Records.Notice request = backend.notices.get(backend.notices.size() - 1);
        assertEquals("b", request.type);
        assertEquals(b.familyId, request.toFamilyId);
        // The acceptance goes straight through MeijiaServices with B's token; only the outcome on
        // each side's screens is checked.
        assertTrue(MeijiaServices.getInstance().acceptFriend(request.id, app.getAccessToken()).getData());
        String home = seenThroughFriendList(aName);
        // After acceptance, each side sees the other family's activity on that family's home and
        // not its own.
        assertTrue(home, home.contains("近处的照片") && !home.contains("远方的照片"));

        useAccount(aLogin);
        home = seenThroughFriendList(bName);
        assertTrue(home, home.contains("远方的照片") && !home.contains("近处的照片"));
        // The home starts with the family name, then shows the marriage age, the count of
        // activities and the daughter's name.
        assertTrue(home, home.startsWith(bName) && home.contains("婚龄：") && home.contains("\n1 条动态\n远宝 "));
    }

    /** The friend family's home as shown after a tap on its row of the friend list; checks the timeline. */
    private String seenThroughFriendList(String name) throws Exception {
        // Reaches the friend's home the way a user does: menu, friend list row, then the screen
        // that row opens.
        Activity friends = fromMenu(R.string.menu_my_friend_family);
        clickRow(friends, name);
        Activity home = follow(friends);
        assertEquals(FriendHomeListActivity.class, home.getClass());
        return screenText(home);
    }

    @Test
    public void friendListMarksPendingFamiliesAndOpensTheirHome() throws Exception {
        Records.User me = signIn(unique("朋友家"), mail());
        Records.User friend = backend.addFamily(unique("好友家"), "Dad", "友爸", mail(), "secret");
        // makeFriends creates an accepted friendship directly on the backend, with no request and
        // no acceptance step.
        backend.makeFriends(me.familyId, friend.familyId);
        backend.addActivity(friend.id, "一张");
        Records.User waiting = backend.addFamily(unique("待定家"), "Dad", "待爸", mail(), "secret");
        // A request sent but not answered leaves the waiting family listed as pending (等待确认).
        MeijiaServices.getInstance().addFriend(waiting.familyId, null, app.getAccessToken());

        Activity friends = fromMenu(R.string.menu_my_friend_family);
        String shown = screenText(friends);
        assertTrue(shown, shown.contains(backend.families.get(friend.familyId).name + "\n1 条动态"));
        assertTrue(shown, shown.contains(backend.families.get(waiting.familyId).name + "\n等待确认"));

        clickRow(friends, "等待确认");
        Intent open = nextStarted(friends);
        assertEquals(waiting.familyId, open.getStringExtra("familyId"));
        // The row passes the friendship's status, "W", to the home screen.
        assertEquals("W", open.getStringExtra("status"));
        Activity home = start(FriendHomeListActivity.class, open);
        assertTrue(screenText(home), screenText(home).contains(app.getString(R.string.init_guilde_data_friend_not_accept)));
        // A pending family's home hides titleBtnNext, the button that leads to recommending
        // friends.
        assertEquals(View.GONE, home.findViewById(R.id.titleBtnNext).getVisibility());
        Records.User stranger = backend.addFamily(unique("陌生家"), "Dad", "陌生", mail(), "secret");
        backend.addActivity(stranger.id, "陌生的照片");
        // A family that is neither a friend nor pending is opened with no status extra. Its home
        // must say so and must not show its activities.
        home = start(FriendHomeListActivity.class, new Intent(app, FriendHomeListActivity.class)
                .putExtra("familyId", stranger.familyId));
        assertTrue(screenText(home), screenText(home).contains(app.getString(R.string.init_guilde_data_not_friend)));
        assertFalse(screenText(home).contains("陌生的照片"));

        // The friend list screen is still alive, and its invite button must open the friend-family
        // invite screen.
        click(friends, R.id.btninvite_friend);
        assertEquals(InviteFamilyActivity.class.getName(), nextStarted(friends).getComponent().getClassName());
        // signed out elsewhere: the home says it could not load
        endSessions(me);
        // The same intent as before, but the device's token no longer works, so the load fails
        // with the error toast.
        start(FriendHomeListActivity.class, open);
        assertEquals(app.getString(R.string.friend_act_data_load_error), toast());
    }

    @Test
    public void olderFriendListCancelsAFriendshipOnLongPress() throws Exception {
        Records.User me = signIn(unique("断交家"), mail());
        Records.User friend = backend.addFamily(unique("旧友家"), "Dad", "旧友", mail(), "secret");
        backend.makeFriends(me.familyId, friend.familyId);
        String name = backend.families.get(friend.familyId).name;

        FamilyFriendListActivity screen = start(FamilyFriendListActivity.class);
        longClickRow(screen, name);

        for (Records.Friendship f : backend.friendships) {
            // No friendship from this family to the old friend may remain on the backend.
            assertFalse(f.fromFamilyId.equals(me.familyId) && f.toFamilyId.equals(friend.familyId));
        }
        assertFalse(screenText(screen).contains(name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded as on a device
    public void requestToAFriendOrAPendingFamilyIsRefused() throws Exception {
        Records.User me = signIn(unique("再请家"), mail());
        String prefix = unique("同名");
        // Both names share the prefix, so one search lists both families.
        Records.User friend = backend.addFamily(prefix + "甲", "Dad", "甲", mail(), "secret");
        // Only the friend family has a picture, so a reused row can carry it to the family that
        // has none.
        backend.families.get(friend.familyId).picture = picture(unique("甲图"));
        backend.makeFriends(me.familyId, friend.familyId);
        Records.User waiting = backend.addFamily(prefix + "乙", "Dad", "乙", mail(), "secret");
        MeijiaServices.getInstance().addFriend(waiting.familyId, null, app.getAccessToken());

        SearchFamilyActivity search = start(SearchFamilyActivity.class);
        type(search, R.id.family_name, prefix);
        idle();
        for (String name : new String[] { prefix + "甲", prefix + "乙" }) {
            // One family is already a friend and the other already has a pending request from us.
            // Both requests must be refused with the "exists" toast while the search stays open.
            row(search, name).findViewById(R.id.sendInvite).performClick();
            idle();
            assertEquals(app.getString(R.string.toast_add_friend_exist), toast());
            assertFalse(search.isFinishing());
        }
        // a row reused for a family without a picture shows none
        type(search, R.id.family_name, prefix + "乙");
        idle();
        // The avatar of the family without a picture must be empty, not the friend's picture left
        // over in a recycled row.
        assertNull(((ImageView) row(search, prefix + "乙").findViewById(R.id.avatar)).getDrawable());
    }

    // ---- invite a friend family by phone or e-mail ----

    @Test
    public void inviteFriendFamilyByEmailClosesAndByContactsPhoneOpensSms() throws Exception {
        signIn(unique("邀友家"), mail());
        String address = mail(), other = mail();
        backend.addFamily(unique("先邀家"), "Mom", "先邀", other, "secret");
        // Another family has already invited this address with its own token. The test expects a
        // second invite to the same address still to go out.
        MeijiaServices.getInstance().inviteFriend(null, "", address, tokenOf(other));
        InviteFamilyActivity invite = start(InviteFamilyActivity.class);
        type(invite, R.id.invite_email_phone, address);
        click(invite, R.id.btnNext);
        type(invite, R.id.edtMsg, "一起玩");
        click(invite, R.id.btnSendMsg);
        assertEquals(app.getString(R.string.invite_send_email_success), toast());
        assertTrue(invite.isFinishing());
        // The mail goes to the address, and its text starts with the inviter's nickname.
        assertTrue(backend.outbox.get(backend.outbox.size() - 1).startsWith(address + ": 爸爸邀请"));

        // Contact queries are answered by the Contacts provider below, in place of a phone's
        // contacts.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        invite = start(InviteFamilyActivity.class);
        click(invite, R.id.addFromContact);
        Intent pick = nextStarted(invite);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker answers with the contact whose id is 7.
        shadowOf(invite).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        click(invite, R.id.btnNext);
        click(invite, R.id.btnSendMsg);
        Intent sms = nextStarted(invite);
        // Contact 7 has two numbers, and the test expects the invite to go to the second one.
        assertEquals("smsto:13700000002", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("爸爸邀请"));
        assertTrue(invite.isFinishing());
    }

    /** A contact (id 7) with two phone numbers, for the contact picker's answer. */
    public static class Contacts extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] { "_id", "has_phone_number" });
                c.addRow(new Object[] { "7", 1 });
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] { "data1" });
            if ("7".equals(args[0])) {
                c.addRow(new Object[] { "13700000001" });
                c.addRow(new Object[] { "13700000002" });
            }
            return c;
        }
    }

    @Test
    public void inviteFriendFamilyToAnAccountOrAMemberTellsWhyAndClosesABadAddressStays() throws Exception {
        // failed is the toast for an address the app cannot send to.
        String mine = mail(), taken = mail(), invited = mail(), failed = app.getString(R.string.send_invite_msg_failed);
        signIn(unique("错邀家"), mine);
        backend.addFamily(unique("有号家"), "Dad", "有号", taken, "secret");
        // The signed-in family invites this address first, so inviting it again counts the same as
        // inviting an existing account.
        MeijiaServices.getInstance().inviteFriend(null, "", invited, app.getAccessToken());
        // Each case pairs the typed address with its expected toast. An account and an already
        // invited address give the registered message, the user's own login gives the member
        // message, and text that is no address gives failed.
        String[][] cases = { { taken, app.getString(R.string.invite_user_is_register) },
                { invited, app.getString(R.string.invite_user_is_register) },
                { mine, app.getString(R.string.invite_user_is_family_member) }, { "晓东家", failed } };
        for (String[] c : cases) {
            InviteFamilyActivity invite = start(InviteFamilyActivity.class);
            type(invite, R.id.invite_email_phone, c[0]);
            click(invite, R.id.btnNext);
            click(invite, R.id.btnSendMsg);
            assertEquals(c[0], c[1], toast());
            // Every case except the failed send closes the screen; after the failure the screen
            // stays open for a corrected address.
            assertEquals(c[0], !c[1].equals(failed), invite.isFinishing());
        }
    }

    // ---- friend family home ----

    @Test
    public void friendHomePagesThroughTheFriendsOwnTimeline() throws Exception {
        Records.User me = signIn(unique("翻页家"), mail());
        Records.User other = backend.addFamily(unique("别的友家"), "Dad", "别友", mail(), "secret");
        backend.makeFriends(me.familyId, other.familyId);
        // Another friend's activities are added too, so the check can tell that the home loads
        // only this family's timeline.
        for (int i = 0; i < 3; i++) {
            backend.addActivity(other.id, "别家" + i);
        }
        Records.User friend = backend.addFamily(unique("多图家"), "Dad", "多图", mail(), "secret");
        backend.makeFriends(me.familyId, friend.familyId);
        for (int i = 0; i < 45; i++) {
            backend.addActivity(friend.id, "第" + i + "张");
        }

        FriendHomeListActivity home;
        synchronized (backend) {
            // the backend answers nothing while this lock is held: the list waits for its first page
            home = Robolectric.buildActivity(FriendHomeListActivity.class, new Intent(app, FriendHomeListActivity.class)
                    .putExtra("familyId", friend.familyId).putExtra("status", "A")).setup().get();
            // The loading row shows before the first page arrives.
            assertTrue(screenText(home).contains("正在加载…"));
        }
        idle();
        ListView lv = home.getListView();
        // Each round selects the last row and idles, which lets the list fetch its next page.
        // After two rounds the test expects all 45 activities.
        for (int page = 0; page < 2; page++) {
            lv.setSelection(lv.getCount() - 1);
            idle();
        }
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            // Items that are null are skipped; only activity wrappers carry a description.
            if (item != null) {
                shown.add(((com.lanvevo.meijia.model.ActivityWrapper) item).getBusinessObject().desc);
            }
        }
        // A set of 45 descriptions means every activity appeared once and none is missing or
        // repeated.
        assertEquals(45, shown.size());
        assertTrue(shown.contains("第0张") && !shown.contains("别家0"));
    }

    @Test
    public void recommendFriendsToAFriendFamily() throws Exception {
        Records.User me = signIn(unique("推荐家"), mail());
        Records.User friend = backend.addFamily(unique("受荐家"), "Dad", "受荐", mail(), "secret");
        backend.makeFriends(me.familyId, friend.familyId);
        Records.User other = backend.addFamily(unique("被荐家"), "Dad", "被荐", mail(), "secret");
        backend.makeFriends(me.familyId, other.familyId);
        String otherName = backend.families.get(other.familyId).name;

        FriendHomeListActivity home = start(FriendHomeListActivity.class, new Intent(app, FriendHomeListActivity.class)
                .putExtra("familyId", friend.familyId).putExtra("status", "A"));
        click(home, R.id.titleBtnNext);
        Activity recommend = follow(home);
        assertEquals(RecommendFriendActivity.class, recommend.getClass());
        // The family receiving the recommendation must not be offered as one of the families to
        // recommend.
        assertFalse(screenText(recommend).contains(backend.families.get(friend.familyId).name));

        // With nothing selected, sending only shows a tip and leaves the screen open.
        click(recommend, R.id.titleBtnNext);
        assertEquals(app.getString(R.string.select_friends_tip), toast());
        assertFalse(recommend.isFinishing());

        clickRow(recommend, otherName);
        click(recommend, R.id.titleBtnNext);
        assertTrue(recommend.isFinishing());
        assertEquals(app.getString(R.string.suggest_friends_success), toast());
        // once the toast is gone, the command's thread is free for other work
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Waits until no SmartCommands thread is still inside Looper.loop. Only then is the
        // recommendation's notice read, so the command has finished with it.
        await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getName().startsWith("SmartCommands")
                && Arrays.toString(t.getValue()).contains("Looper.loop")));
        Records.Notice n = backend.notices.get(backend.notices.size() - 1);
        // The notice is type "f": it goes to the friend family and refers to the recommended
        // family through refId.
        assertEquals("f", n.type);
        assertEquals(friend.familyId, n.toFamilyId);
        assertEquals(other.familyId, n.refId);
    }
}
