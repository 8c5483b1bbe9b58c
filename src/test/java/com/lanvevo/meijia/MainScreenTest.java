/*
 * Robolectric tests that drive LanvevoMainActivity and its family, friends' feed, messages and
 * settings tabs against the in-process backend. Each test first seeds families, posts, friendships
 * and notices into backend or through MeijiaServices. It then starts the activity and polls what
 * the screen shows with assertShows until the background loads settle. While a test holds the
 * backend's monitor, that backend answers nothing, so the screen can only show what it has cached.
 * The helpers at the end read row texts from a tab's list adapter, scroll to load more pages,
 * press buttons inside rows and find badges and empty-state texts.
 */
package com.lanvevo.meijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevo.meijia.activity.AboutActivity;
import com.lanvevo.meijia.activity.DetailActivity;
import com.lanvevo.meijia.activity.EditPasswordActivity;
import com.lanvevo.meijia.activity.FriendHomeListActivity;
import com.lanvevo.meijia.activity.LanvevoMainActivity;
import com.lanvevo.meijia.activity.PostPhotoActivity;
import com.lanvevo.meijia.activity.SettingsBindSocialAcountActivity;
import com.lanvevo.meijia.activity.WebViewActivity;
import com.lanvevo.meijia.activity.family.EditFamilyActivity;
import com.lanvevo.meijia.activity.family.EditMemberActivity;
import com.lanvevo.meijia.activity.family.FamilyFriendsActivity;
import com.lanvevo.meijia.activity.family.invite.InviteMemberActivity;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityWrapper;
import com.lanvevo.meijia.model.NotificationWrapper;
import com.lanvevo.meijia.utils.AndroidAttributes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import backend.Records;

/**
 * The main screen of a signed-in family (LanvevoMainActivity) and its four tabs, against the backend
 * replacement.
 */
public class MainScreenTest extends AppTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    // ---- family tab ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths and picture decoding
    public void familyTabShowsTheFamilyItsPostsAndOpensTheirScreens() {
        // The family is seeded on the backend before useAccount runs, so its wedding date and
        // cover come with the first load.
        Records.User me = backend.addFamily("阳光一家", "Dad", "爸爸", "sun@example.com", "secret");
        // yearsAgo(3) gives three years and one month back, and the screen renders that as 婚龄：皮婚.
        backend.families.get(me.familyId).marriedDate = yearsAgo(3);
        backend.families.get(me.familyId).picture = picture("sun-cover");
        useAccount("sun@example.com");
        Records.Activity first = backend.addActivity(me.id, "公园野餐", new byte[] {1, 2});
        backend.addActivity(me.id, "海边日落", new byte[] {3, 4});

        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        assertEquals("阳光一家", text(main, R.id.titleBarTitle));
        // the title stays clear of the title bar's buttons
        View buttons = (View) main.findViewById(R.id.titleBarRefreshBlock).getParent();
        // The title's right edge must not pass the left edge of the view that holds the refresh
        // block.
        assertTrue(main.findViewById(R.id.titleBarTitle).getRight() <= buttons.getLeft());
        // Both texts are joined with a space so a single poll waits for the wedding label and the
        // post count together.
        assertShows("婚龄：皮婚 2 条动态", () -> text(main, R.id.familyName) + " " + text(main, R.id.actCount));
        ListView list = list(main, R.id.tabFamilyHome);
        // Rows are newest first, so the post added second is shown on top.
        assertShows(Arrays.asList("海边日落", "公园野餐"), () -> rows(list));
        assertShows(true, () -> ((ImageView) main.findViewById(R.id.familyCover)).getDrawable() != null);

        main.findViewById(R.id.familyCover).performClick();
        assertEquals(EditFamilyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.familyName).performClick();
        Intent page = nextStarted(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(backend.baseUrl() + "/html/marriedDesc.html", page.getStringExtra("url"));
        // Item positions on this tab are offset by one, so position 2 is the second row, the older
        // post "first".
        list.performItemClick(null, 2, 0);
        Intent detail = nextStarted(main);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first.id, ((ActivityAttr) detail.getSerializableExtra("ACT_OBJ")).id);
    }

    @Test
    public void familyTabWithoutPostsOrWeddingDateGuidesTheUser() {
        signIn("新来一家", "new-home@example.com");
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        // With no wedding date the family name row prompts for one, and the count reads 0.
        assertShows("设置结婚纪念日 0 条动态", () -> text(main, R.id.familyName) + " " + text(main, R.id.actCount));
        ListView list = list(main, R.id.tabFamilyHome);
        assertShows(Arrays.asList("分享第一张家庭照片吧"), () -> rows(list));

        // Position 1 is the only row, the first-photo guide, and it opens the post screen.
        list.performItemClick(null, 1, 0);
        assertEquals(PostPhotoActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.familyName).performClick();
        assertEquals(EditFamilyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void familyTabShowsItsCacheFirstThenWhatTheServerHasNewer() {
        Records.User me = signIn("缓存一家", "cache@example.com");
        backend.addActivity(me.id, "旧照片");
        // This first start caches the old post; the newer one exists only on the server.
        start(LanvevoMainActivity.class);
        backend.addActivity(me.id, "新照片");

        ListView list;
        synchronized (backend) {
            // the backend answers nothing while this lock is held: what shows comes from the cache
            list = list(Robolectric.buildActivity(LanvevoMainActivity.class).setup().get(), R.id.tabFamilyHome);
            assertEquals(Arrays.asList("旧照片"), rows(list));
        }
        // Once the lock is released the server's answer arrives and the new post lands above the
        // cached one.
        assertShows(Arrays.asList("新照片", "旧照片"), () -> rows(list));
    }

    @Test
    public void familyTabLoadsOlderPagesAtTheEnd() {
        Records.User me = signIn("翻页一家", "pages@example.com");
        List<String> posted = new ArrayList<>();
        // Posts are added from 照片44 down to 照片0, and each is inserted at the front, so posted ends
        // as 照片0 … 照片44, newest first.
        for (int i = 44; i >= 0; i--) {
            backend.addActivity(me.id, "照片" + i);
            posted.add(0, "照片" + i);
        }
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        ListView list = list(main, R.id.tabFamilyHome);
        // Only the first 20 rows come with the first load; the rest need paging.
        assertShows(posted.subList(0, 20), () -> rows(list));
        scrollToEnd(list, posted.size());
        assertEquals(posted, rows(list));
    }

    @Test
    public void familyTabTakesTheFamilyAsTheServerHasItNow() {
        Records.User me = signIn("改过一家", "changed@example.com");
        // set on another phone after this one signed in
        backend.families.get(me.familyId).marriedDate = yearsAgo(3);
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        // The label follows the server's wedding date even though the session began before it was
        // set.
        assertShows("婚龄：皮婚", () -> text(main, R.id.familyName));
    }

    @Test
    public void coverCountsChildrensAgeInYearsMonthsAndDays() {
        Records.User me = signIn("宝贝一家", "babies@example.com");
        Calendar now = Calendar.getInstance();
        // born last year on the 31st of this month or a later one: the days are borrowed from the months
        Calendar baby = monthsAgo(12, 1);
        if (baby.getActualMaximum(Calendar.DATE) < 31) {
            baby.add(Calendar.MONTH, 1);
        }
        baby.set(Calendar.DATE, 31);
        child(me.familyId, "小宝", baby);
        // 27 months back on the 1st of the month, which the label shows as 2岁3个月.
        child(me.familyId, "大宝", monthsAgo(27, 1));

        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        int today = now.get(Calendar.DATE);
        // Example: on 15 April the baby is born 31 May last year; the MONTH fields differ by 4 − 3
        // = 1, so months = 12 − 1 − 1 = 10.
        int months = 12 - (baby.get(Calendar.MONTH) - now.get(Calendar.MONTH)) - (today < 31 ? 1 : 0);
        // Twelve months switches to the years form; otherwise the label shows months and days, and
        // the days are today's date unless today is the 31st. In the example above, that gives 小宝
        // 10个月15天.
        String babyAge = months == 12 ? "小宝 1岁0个月" : "小宝 " + months + "个月" + (today < 31 ? today : 0) + "天";
        assertShows(babyAge + ",大宝 2岁3个月", () -> text(main, R.id.birthdayLabel));
    }

    // ---- friends' feed ----

    @Test
    public void friendsTabShowsFriendFamiliesPostsPageByPage() {
        Records.User friend = backend.addFamily("好友一家", "Mom", "王妈妈", "friend-feed@example.com", "secret");
        Records.User stranger = backend.addFamily("陌生一家", "Dad", "陌生人", "stranger-feed@example.com", "secret");
        Records.User me = signIn("看好友一家", "feed@example.com");
        // Only the friend family is linked; the family's own post and the stranger's must stay out
        // of the feed.
        backend.makeFriends(me.familyId, friend.familyId);
        backend.addActivity(me.id, "自己的照片");
        backend.addActivity(stranger.id, "陌生人的照片");
        List<String> posted = new ArrayList<>();
        // Now, rounded down to the whole minute.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        for (int i = 0; i < 45; i++) {
            Records.Activity a = backend.addActivity(friend.id, "好友照片" + i);
            // posted one a minute; the photos were taken days earlier, in another order
            a.createTime = minute - (45 - i) * 60000L;
            // Even posts were taken 3 days before posting and odd ones 40 days before. For
            // example, 好友照片43 has an older photo than 好友照片42, yet it is listed first, so the order
            // follows createTime.
            a.occurTime = a.createTime - (i % 2 == 0 ? 3 : 40) * DAY;
            posted.add(0, a.desc);
        }

        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        click(main, R.id.main_page_btn);
        assertEquals("亲友动态", text(main, R.id.titleBarTitle));
        ListView list = list(main, R.id.tabEventList);
        assertShows(posted.subList(0, 20), () -> rows(list));
        scrollToEnd(list, posted.size());
        assertEquals(posted, rows(list));

        // This tab has no offset: position 0 is the newest friend post.
        list.performItemClick(null, 0, 0);
        Intent detail = nextStarted(main);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(friend.familyId, ((ActivityAttr) detail.getSerializableExtra("ACT_OBJ")).familyId);
        // The title bar's first action opens the friend family list.
        main.findViewById(R.id.titleBarAction1).performClick();
        assertEquals(FamilyFriendsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void friendsTabShowsItsCacheFirstThenWhatTheServerHasNewer() {
        Records.User friend = backend.addFamily("常来一家", "Dad", "常爸爸", "often@example.com", "secret");
        Records.User me = signIn("常看一家", "often-look@example.com");
        backend.makeFriends(me.familyId, friend.familyId);
        backend.addActivity(friend.id, "上次看过的");
        // Visiting the feed once caches "上次看过的" before the newer post is added.
        click(start(LanvevoMainActivity.class), R.id.main_page_btn);
        backend.addActivity(friend.id, "刚发的");

        ListView list;
        synchronized (backend) {
            LanvevoMainActivity main = Robolectric.buildActivity(LanvevoMainActivity.class).setup().get();
            main.findViewById(R.id.main_page_btn).performClick();
            // The click only schedules the tab switch; idling the main looper runs it, so the
            // cached list appears while the lock is still held.
            shadowOf(Looper.getMainLooper()).idle();
            list = list(main, R.id.tabEventList);
            assertEquals(Arrays.asList("上次看过的"), rows(list));
        }
        assertShows(Arrays.asList("刚发的", "上次看过的"), () -> rows(list));
    }

    @Test
    public void friendsTabWithoutFriendsSaysSoAndLeadsToTheFriendList() {
        signIn("孤单一家", "alone@example.com");
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        click(main, R.id.main_page_btn);
        // The empty-state text itself is clickable and leads to the friend list.
        emptyText(main, "还没有好友家庭").performClick();
        assertEquals(FamilyFriendsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    // ---- messages ----

    @Test
    public void messagesTabListsMessagesAndOpensWhatTheyAreAbout() {
        Records.User asker = backend.addFamily("求友一家", "Dad", "李爸爸", "asker@example.com", "secret");
        Records.User friend = backend.addFamily("老友一家", "Mom", "赵妈妈", "old-friend@example.com", "secret");
        Records.User other = backend.addFamily("推荐一家", "Mom", "钱妈妈", "suggested@example.com", "secret");
        Records.User me = signIn("消息一家", "messages@example.com");
        backend.makeFriends(me.familyId, friend.familyId);
        backend.makeFriends(friend.familyId, other.familyId);
        Records.Activity mine = backend.addActivity(me.id, "我家的照片");
        String friendToken = tokenOf("old-friend@example.com");
        // A friend comments on my post, suggests another family to me, and then the asker sends a
        // request. Together these make three messages, listed newest first.
        MeijiaServices.getInstance().addComment(mine.id, "真好看", null, friendToken, app);
        MeijiaServices.getInstance().suggestFriend(other.familyId, me.familyId, friendToken);
        MeijiaServices.getInstance().addFriend(me.familyId, null, tokenOf("asker@example.com"));

        // The "mode" extra of MESSAGE opens the messages tab directly.
        Intent intent = new Intent(app, LanvevoMainActivity.class).putExtra("mode", "MESSAGE");
        LanvevoMainActivity main = start(LanvevoMainActivity.class, intent);
        assertEquals("消息", text(main, R.id.titleBarTitle));
        ListView list = list(main, R.id.tabNotificationList);
        assertShows(Arrays.asList("请求加你们为好友家庭", "向你们推荐了好友家庭“推荐一家”", "真好看"), () -> rows(list));
        idle();
        String text = screenText(list);
        // The screen text carries each sender's nickname on the line above the message.
        assertTrue(text, text.contains("李爸爸\n请求加你们为好友家庭\n") && text.contains("赵妈妈\n真好看\n"));

        // the activity is not cached yet (the family tab never opened): it is fetched from the server
        list.performItemClick(null, 2, 0);
        // The detail screen starts only after the fetch returns, so this polls the application
        // until a start is queued.
        assertShows(true, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mine.id, ((ActivityAttr) detail.getSerializableExtra("ACT_OBJ")).id);
        // The suggestion row opens the suggested family's home list and passes its id.
        list.performItemClick(null, 1, 0);
        Intent suggested = nextStarted(main);
        assertEquals(FriendHomeListActivity.class.getName(), suggested.getComponent().getClassName());
        assertEquals(other.familyId, suggested.getStringExtra("familyId"));
        // The request row opens the asking family.
        list.performItemClick(null, 0, 0);
        assertEquals(asker.familyId, nextStarted(main).getStringExtra("familyId"));
    }

    @Test
    public void messageRowsAcceptARequestAndSendASuggestedRequest() {
        Records.User[] scene = requestAndSuggestion("回信");
        Records.User me = scene[0], asker = scene[1], other = scene[2];

        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        click(main, R.id.message_page_btn);
        ListView list = list(main, R.id.tabNotificationList);
        clickInRow(list, 0, R.id.acceptInvite);
        assertShows("已成为好友家庭", AppTest::toast);
        // Accepting the request sets the link between the two families to status "A".
        assertEquals("A", link(me.familyId, asker.familyId).status);
        clickInRow(list, 1, R.id.sendSuggest);
        assertShows("发送成功", AppTest::toast);
        Records.Friendship asked = link(me.familyId, other.familyId);
        // The suggestion sends my family's request to the suggested family, which waits with
        // status "W".
        assertEquals(me.familyId + " W", asked.fromFamilyId + " " + asked.status);
    }

    @Test
    public void messageRowsSayWhenAlreadyFriendsOrAlreadyAsked() {
        Records.User[] scene = requestAndSuggestion("已办");
        // meanwhile: friends with the asker, and a request already on its way to the suggested family
        backend.makeFriends(scene[0].familyId, scene[1].familyId);
        // This request goes out with the signed-in family's own token.
        MeijiaServices.getInstance().addFriend(scene[2].familyId, null, app.getAccessToken());

        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        click(main, R.id.message_page_btn);
        ListView list = list(main, R.id.tabNotificationList);
        clickInRow(list, 0, R.id.acceptInvite);
        // Because the families are already friends, accepting only reports it.
        assertShows("已经是好友家庭了", AppTest::toast);
        clickInRow(list, 1, R.id.sendSuggest);
        assertShows("已发送过好友请求", AppTest::toast);
    }

    /**
     * A signed-in family with two messages: a friend request from one family (the first row) and a friend's suggestion of
     * another (the second row). Returns {me, the asking family's user, the suggested family's user}.
     */
    private Records.User[] requestAndSuggestion(String tag) {
        String askerLogin = unique(tag) + "@example.com", friendLogin = unique(tag) + "@example.com";
        Records.User asker = backend.addFamily(unique(tag + "来信"), "Dad", "周爸爸", askerLogin, "secret");
        Records.User friend = backend.addFamily(unique(tag + "介绍"), "Mom", "吴妈妈", friendLogin, "secret");
        Records.User other = backend.addFamily(unique(tag + "被荐"), "Mom", "郑妈妈", unique(tag) + "@example.com", "secret");
        Records.User me = signIn(unique(tag), unique(tag) + "@example.com");
        backend.makeFriends(me.familyId, friend.familyId);
        backend.makeFriends(friend.familyId, other.familyId);
        // The suggestion is made before the request, so the request is the newer message and sits
        // in the first row.
        MeijiaServices.getInstance().suggestFriend(other.familyId, me.familyId, tokenOf(friendLogin));
        MeijiaServices.getInstance().addFriend(me.familyId, null, tokenOf(askerLogin));
        return new Records.User[] {me, asker, other};
    }

    @Test
    public void messagesTabSaysWhenEmptyAndPagesAfterARefresh() {
        Records.User me = signIn("翻信一家", "many-messages@example.com");
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        click(main, R.id.message_page_btn);
        emptyText(main, "暂无消息");

        List<String> sent = new ArrayList<>();
        // backend.notices is shared with the backend's request handling, so it is filled while
        // holding the backend's monitor.
        synchronized (backend) {
            long t = System.currentTimeMillis();
            for (int i = 0; i < 25; i++) {
                Records.Notice n = new Records.Notice();
                n.id = "page-n" + i;
                n.type = "c";
                n.toFamilyId = me.familyId;
                n.familyId = me.familyId;
                n.userId = me.id;
                n.content = "消息" + i;
                // Notices are one second apart, so 消息24 is newest, and sent runs 消息24 … 消息0.
                n.createTime = t + i * 1000L;
                backend.notices.add(n);
                sent.add(0, n.content);
            }
        }
        // The new notices appear only after a refresh; the first page shows 20 of the 25.
        click(main, R.id.titleBarRefresh);
        ListView list = list(main, R.id.tabNotificationList);
        assertShows(sent.subList(0, 20), () -> rows(list));
        // The refresh block's animation is cleared once the reload finishes.
        assertShows(null, () -> main.findViewById(R.id.titleBarRefreshBlock).getAnimation());
        scrollToEnd(list, sent.size());
        assertEquals(sent, rows(list));
    }

    // ---- more ----

    @Test
    public void moreTabRowsOpenTheirScreens() {
        signIn("设置一家", "more@example.com");
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        click(main, R.id.more_page_btn);
        assertEquals("设置", text(main, R.id.titleBarTitle));
        ListView list = list(main, R.id.tabMore);
        // Screens are listed in the order of the clickable rows, which skip section headers. null
        // marks the mail row, which starts a mailto intent instead of an activity.
        Class<?>[] screens = {EditMemberActivity.class, EditPasswordActivity.class,
                SettingsBindSocialAcountActivity.class, EditFamilyActivity.class, null, WebViewActivity.class,
                AboutActivity.class};
        int shown = 0;
        for (int i = 0; i < list.getCount() && shown < screens.length; i++) {
            if (list.getAdapter().getItem(i) instanceof AndroidAttributes.ListSectionWrapper) {
                continue;
            }
            list.performItemClick(null, i, 0);
            Intent next = nextStarted(main);
            if (screens[shown] == null) {
                assertEquals("mailto:support@app.example", next.getDataString());
                // With activity checks on, a start that nothing resolves fails, and the second
                // click must still leave the screen open.
                shadowOf(app).checkActivities(true); // no mail app on this device
                list.performItemClick(null, i, 0);
                assertFalse(main.isFinishing());
            } else {
                assertEquals(screens[shown].getName(), next.getComponent().getClassName());
            }
            // The WebView row points at the backend's help page.
            if (screens[shown] == WebViewActivity.class) {
                assertEquals(backend.baseUrl() + "/help.html", next.getStringExtra("url"));
            }
            shown++;
        }
        // All seven rows must have been reached and checked.
        assertEquals(screens.length, shown);
    }

    // ---- main screen extras ----

    @Test
    public void mainScreenShowsBadgesAndTheUpgradeNote() {
        Records.User friend = backend.addFamily("徽章好友", "Mom", "何妈妈", "badge-friend@example.com", "secret");
        backend.addFamily("徽章新友", "Dad", "施爸爸", "badge-asker@example.com", "secret");
        // a new user is sent on to sign in first; the note waits for the main screen
        assertTrue(start(LanvevoMainActivity.class).isFinishing());
        // No upgrade note has been shown yet.
        assertNull(ShadowAlertDialog.getLatestDialog());
        Records.User me = signIn("徽章一家", "badges@example.com");
        backend.makeFriends(me.familyId, friend.familyId);
        backend.addActivity(friend.id, "好友新照片");
        MeijiaServices.getInstance().addFriend(me.familyId, null, tokenOf("badge-asker@example.com"));

        // The controller is kept so the same instance can later be sent through its lifecycle.
        ActivityController<LanvevoMainActivity> screen = Robolectric.buildActivity(LanvevoMainActivity.class).setup();
        LanvevoMainActivity main = screen.get();
        idle();
        AlertDialog note = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("发现新版本", shadowOf(note).getTitle().toString());
        // Each badge is the second child of the tab button's parent.
        View feedBadge = badge(main, R.id.main_page_btn);
        View messageBadge = badge(main, R.id.message_page_btn);
        assertShows(View.VISIBLE, feedBadge::getVisibility);
        assertShows(View.VISIBLE, messageBadge::getVisibility);
        click(main, R.id.message_page_btn);
        // Opening messages clears only its own badge; the feed badge stays on.
        assertEquals(View.GONE, messageBadge.getVisibility());
        assertEquals(View.VISIBLE, feedBadge.getVisibility());

        // leave the main screen and come back: the messages were seen, so no badge until a new one
        click(main, R.id.main_page_btn);
        // The screen is stopped and brought back without being destroyed.
        screen.pause().stop().restart().start().resume();
        idle();
        assertEquals(View.GONE, messageBadge.getVisibility());
        backend.addFamily("徽章又友", "Dad", "鲁爸爸", "badge-again@example.com", "secret");
        MeijiaServices.getInstance().addFriend(me.familyId, null, tokenOf("badge-again@example.com"));
        // a main screen whose messages tab has not loaded (a loaded one reloads the list on return, racing the count)
        assertShows(View.VISIBLE, badge(start(LanvevoMainActivity.class), R.id.message_page_btn)::getVisibility);
    }

    @Test
    public void todoBannerAfterStartInvitesTheMissingMember() {
        Records.User me = signIn("待办一家", "todo@example.com");
        backend.addMember(me.familyId, "Son", "儿子");
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        // The to-do banner is hidden at start and appears only after a delay.
        assertEquals(View.GONE, main.findViewById(R.id.layoutabove).getVisibility());

        // Advancing the main looper by 20 seconds lets the delayed banner check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        idle();
        TextView tips = (TextView) main.findViewById(R.id.reminderTips);
        assertShows(View.VISIBLE, main.findViewById(R.id.layoutabove)::getVisibility);
        assertEquals("邀请妻子加入", tips.getText().toString());
        tips.performClick();
        Intent invite = nextStarted(main);
        assertEquals(InviteMemberActivity.class.getName(), invite.getComponent().getClassName());
        // The family has a Dad and a Son, and the banner asks for the Mom role.
        assertEquals("Mom", invite.getStringExtra("roleType"));
        // After a tap, the banner's text is hidden.
        assertEquals(View.GONE, tips.getVisibility());
    }

    @Test
    public void postButtonRefreshAndTheBackKey() {
        Records.User me = signIn("按钮一家", "buttons@example.com");
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        click(main, R.id.event_post_page_btn);
        assertEquals(PostPhotoActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        backend.addActivity(me.id, "刷新出来的照片");
        // The refresh reloads both the family list and the post count.
        click(main, R.id.titleBarRefresh);
        assertShows(Arrays.asList("刷新出来的照片"), () -> rows(list(main, R.id.tabFamilyHome)));
        assertShows("1 条动态", () -> text(main, R.id.actCount));
        assertShows(null, () -> main.findViewById(R.id.titleBarRefreshBlock).getAnimation());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", toast());
        // 2.1 seconds pass, just over the two-second window for a second press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // the two presses were more than two seconds apart: still a warning, not the exit
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both presses showed a toast and nothing was started, so the screen did not exit.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(nextStarted(main));
    }

    @Test
    public void postedDataRefreshesTheFamilyTabAndSparesTheMessagesTab() {
        Records.User me = signIn("广播一家", "broadcast@example.com");
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        backend.addActivity(me.id, "刚发的照片");
        // The app-wide EVENT_DATA_CHANGED broadcast makes the family tab reload.
        app.sendBroadcast(new Intent("com.lanvevo.meijia.EVENT_DATA_CHANGED"));
        assertShows(Arrays.asList("刚发的照片"), () -> rows(list(main, R.id.tabFamilyHome)));

        LanvevoMainActivity messages = start(LanvevoMainActivity.class,
                new Intent(app, LanvevoMainActivity.class).putExtra("mode", "MESSAGE"));
        app.sendBroadcast(new Intent("com.lanvevo.meijia.EVENT_DATA_CHANGED"));
        idle();
        // A screen opened on the messages tab must get the same broadcast without finishing.
        assertFalse(messages.isFinishing());
    }

    @Test
    public void leavingWhileTheTabsStillLoadBreaksNoBackgroundWork() {
        Records.User friend = backend.addFamily("离开好友", "Dad", "离爸爸", "leave-friend@example.com", "secret");
        Records.User me = signIn("离开一家", "leave@example.com");
        backend.makeFriends(me.familyId, friend.familyId);
        backend.addActivity(me.id, "自家的");
        backend.addActivity(friend.id, "好友的");
        synchronized (backend) {
            // the backend answers nothing while this lock is held: every tab's load and the refresh are under way
            ActivityController<LanvevoMainActivity> screen = Robolectric.buildActivity(LanvevoMainActivity.class).setup();
            // The refresh and both tab switches start loads that cannot complete while the backend
            // is blocked.
            screen.get().findViewById(R.id.titleBarRefresh).performClick();
            screen.get().findViewById(R.id.main_page_btn).performClick();
            screen.get().findViewById(R.id.message_page_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The screen is destroyed before any of those loads returns.
            screen.pause().stop().destroy();
        }
        idle();
        // When the loads finally complete after destroy, nothing may be logged under the
        // SmartCommands tag.
        assertEquals(new ArrayList<>(), ShadowLog.getLogsForTag("SmartCommands"));
    }

    // ---- helpers ----

    private static ListView list(LanvevoMainActivity main, int tab) {
        // Every tab's layout holds its list under the shared id mainEventList.
        return (ListView) main.findViewById(tab).findViewById(R.id.mainEventList);
    }

    /** The rows' texts: an activity's description, a message's content. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Only activity and notification items count; items of any other type, such as headers,
        // are skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            if (o instanceof ActivityWrapper) {
                out.add(((ActivityWrapper) o).getBusinessObject().desc);
            } else if (o instanceof NotificationWrapper) {
                out.add(((NotificationWrapper) o).getBusinessObject().content);
            }
        }
        return out;
    }

    /** What the screen shows once the app's background work is done (waits for the expected value). */
    private static <T> void assertShows(T expected, Supplier<T> shown) {
        waitUntil(() -> Objects.equals(expected, shown.get()));
        // This second check reports both the expected value and the last shown value if the wait
        // ended without a match.
        assertEquals(expected, shown.get());
    }

    /** Scrolls to the last row until the list holds that many rows (or stops growing). */
    private static void scrollToEnd(ListView list, int rows) {
        // The loop runs at most 30 rounds. Each round selects the last data row, above any
        // footers, and idles so the next page can load. For example, 45 posts at 20 per load take
        // two rounds after the first page.
        for (int i = 0; i < 30 && rows(list).size() < rows; i++) {
            list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
            idle();
        }
    }

    private static void clickInRow(ListView list, int position, int button) {
        // The row must exist before it is selected and pressed.
        assertShows(true, () -> rows(list).size() > position);
        list.setSelection(position);
        idle();
        // The selection brings the row on screen, and its child index is counted from the first
        // visible position.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(button).performClick();
        idle();
    }

    /** The one shown view with that text. */
    private static View emptyText(LanvevoMainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        assertShows(true, () -> {
            // findViewsWithText appends to the list, so it is emptied before each poll.
            found.clear();
            main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            // The poll passes only when exactly one view matches and that view is shown.
            return found.size() == 1 && found.get(0).isShown();
        });
        return found.get(0);
    }

    private static View badge(LanvevoMainActivity main, int tabButton) {
        return ((ViewGroup) main.findViewById(tabButton).getParent()).getChildAt(1);
    }

    private static Records.Friendship link(String a, String b) {
        // The friendships list is read while holding the backend's monitor. A link matches in
        // either direction, and null means no link exists.
        synchronized (backend) {
            for (Records.Friendship f : backend.friendships) {
                if (f.fromFamilyId.equals(a) && f.toFamilyId.equals(b) || f.fromFamilyId.equals(b) && f.toFamilyId.equals(a)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void child(String familyId, String name, Calendar birthday) {
        Records.User c = backend.addMember(familyId, "Son", name);
        c.nickName = name;
        // The nickname and birthday are written straight onto the stored member record.
        c.birthday = birthday.getTimeInMillis();
    }

    private static Calendar monthsAgo(int months, int day) {
        Calendar c = Calendar.getInstance();
        // The day is set before the months are subtracted. Day 1 exists in every month, so the
        // month step never clamps it.
        c.set(Calendar.DATE, day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.add(Calendar.MONTH, -months);
        return c;
    }

    private static long yearsAgo(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        // The extra month puts the result one month past the full years: yearsAgo(3) is three
        // years and one month back.
        c.add(Calendar.MONTH, -1);
        return c.getTimeInMillis();
    }
}
