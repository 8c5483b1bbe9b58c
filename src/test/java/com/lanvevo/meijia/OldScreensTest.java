/*
 * Tests for the home list (MainListActivity) and the message list (NotificationActivity), run
 * under Robolectric against the in-memory backend that AppTest shares. Each test signs in a family
 * and seeds families, friendships, requests and posts, either directly on the backend or through
 * MeijiaServices calls made with another family's token. It then drives the screen and checks the
 * text shown, the intents started, the toasts and the friendship rows left on the backend. The
 * helpers read friendship status under the backend's lock, find and click the first visible view
 * with an id, and click list rows.
 */
package com.lanvevo.meijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import backend.Records;

import com.lanvevo.meijia.activity.DetailActivity;
import com.lanvevo.meijia.activity.MainListActivity;
import com.lanvevo.meijia.activity.NotificationActivity;
import com.lanvevo.meijia.activity.PostPhotoActivity;
import com.lanvevo.meijia.model.ActivityAttr;

import org.junit.Test;

import java.time.Duration;

/**
 * The older screens the code keeps: MainListActivity (the single-list home) and NotificationActivity (the message
 * list with its accept and suggest actions).
 */
public class OldScreensTest extends AppTest {

    /** The friendship status between two families on the backend, asked by the first. */
    private static String link(String from, String to) {
        // Walks the friendship list while holding the backend's monitor, so the walk does not
        // interleave with other code that synchronizes on the same object.
        synchronized (backend) {
            for (Records.Friendship f : backend.friendships) {
                // Because && binds tighter than ||, a row matches when it runs from→to with any
                // status, or to→from with status "A". A pending request sent the other way is
                // therefore not reported: link(me, asker) is null while the asker's request still
                // waits.
                if (f.fromFamilyId.equals(from) && f.toFamilyId.equals(to)
                        || "A".equals(f.status) && f.fromFamilyId.equals(to) && f.toFamilyId.equals(from)) {
                    // The first matching row in list order decides.
                    return f.status;
                }
            }
        }
        // No row in either direction means no link at all.
        return null;
    }

    /** A click on the first shown view with that id (each row has one). */
    private static void clickShown(Activity a, int id) {
        // The search starts at the decor view, so any visible view on the screen can match.
        shown(a.getWindow().getDecorView(), id).performClick();
        idle();
    }

    /**
     * Depth-first, pre-order search. It stops at a view that is not VISIBLE, so that view's whole
     * subtree is skipped, or at a view with the id, which is returned only if it is visible.
     */
    private static View shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE || v.getId() == id) {
            return v.getVisibility() == View.VISIBLE ? v : null;
        }
        // The instanceof check sits in the loop condition, so a leaf view runs no iterations.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The row view is built fresh by the adapter instead of taken from the laid-out children, so
     * positions off screen can be clicked too. The row id passed is the position.
     */
    private static void clickRow(Activity a, int position) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void homeListShowsTheFriendsFeedAndItsReminderLeadsToTheMessages() throws Exception {
        // Two members, a friend family with one post and a third family that sends a request, give
        // the home list a post and the message list something to show.
        Records.User me = signIn("旧页一家", "old1@x.cn");
        backend.addMember(me.familyId, "Mom", "妈妈");
        backend.addMember(me.familyId, "Son", "儿子");
        Records.User friend = backend.addFamily("旧页一友家", "Mom", "友妈", "old1f@x.cn", "secret");
        backend.makeFriends(me.familyId, friend.familyId);
        Records.Activity act = backend.addActivity(friend.id, "友家出游", new byte[] {1});
        backend.addFamily("旧页一邻家", "Mom", "邻家妈", "old1o@x.cn", "secret");
        // The third family's token asks for my family, which puts a request into my messages.
        MeijiaServices.getInstance().addFriend(me.familyId, "", tokenOf("old1o@x.cn"));

        MainListActivity home = start(MainListActivity.class);
        assertTrue(screenText(home), screenText(home).contains("旧页一家") && screenText(home).contains("友家出游"));
        // Position 1 holds the friend's post here. In the empty list of the next test, the same
        // position holds the guide.
        clickRow(home, 1);
        Intent detail = nextStarted(home);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(act.id, ((ActivityAttr) detail.getSerializableExtra("ACT_OBJ")).id);

        // the to-do reminder shows after 20 seconds; "new message" opens the message list
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        idle();
        click(home, R.id.reminderTips);
        // The intent from the reminder is started explicitly, so the message list opens just as
        // the reminder asked.
        Activity messages = start(NotificationActivity.class, nextStarted(home));
        assertTrue(screenText(messages), screenText(messages).contains("请求加你们为好友家庭"));

        // The new post exists only on the backend; the home list shows it only after the
        // data-changed broadcast makes it reload.
        backend.addActivity(friend.id, "友家又出游", new byte[] {1});
        app.sendBroadcast(new Intent("com.lanvevo.meijia.EVENT_DATA_CHANGED"));
        idle();
        assertTrue(screenText(home), screenText(home).contains("友家又出游"));
    }

    @Test
    public void homeListPagesOlderPostsAndShowsAGuideWhenThereAreNone() throws Exception {
        Records.User me = signIn("旧页二家", "old2@x.cn");
        // set on another phone after this one signed in
        backend.families.get(me.familyId).marriedDate = System.currentTimeMillis() - 400 * 86400000L;
        MainListActivity home = start(MainListActivity.class);
        assertTrue(screenText(home), screenText(home).contains("分享第一张家庭照片吧") && screenText(home).contains("婚龄："));
        clickRow(home, 1);
        assertEquals(PostPhotoActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        // Finishes this home so the next one starts afresh with the new friend's posts.
        home.finish();

        Records.User friend = backend.addFamily("旧页二友家", "Mom", "友妈", "old2f@x.cn", "secret");
        backend.makeFriends(me.familyId, friend.familyId);
        // Post i is backdated (25 − i) minutes: post 1 is 24 minutes older than post 25, so each
        // post lands in its own minute and the order is strict.
        for (int i = 1; i <= 25; i++) {
            // one a minute: the app keeps post times to the minute
            backend.addActivity(friend.id, "出游" + i, new byte[] {1}).createTime -= (25 - i) * 60000L;
        }
        home = start(MainListActivity.class);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // The first page holds 20 posts; selecting the last row loads the remaining 5, giving 25.
        assertEquals(20, home.getListAdapter().getCount());
        list.setSelection(list.getCount() - 1);
        idle();
        assertEquals(25, home.getListAdapter().getCount());
    }

    @Test
    public void messageListAcceptsARequestAndSendsASuggestedOne() throws Exception {
        Records.User me = signIn("旧页三家", "old3@x.cn");
        Records.User asker = backend.addFamily("旧页三邻家", "Mom", "邻家妈", "old3o@x.cn", "secret");
        // The asker requests my family, then suggests its own friend to me using the asker's
        // token.
        MeijiaServices.getInstance().addFriend(me.familyId, "", tokenOf("old3o@x.cn"));
        Records.User suggested = backend.addFamily("旧页三荐家", "Mom", "荐家妈", "old3s@x.cn", "secret");
        backend.makeFriends(asker.familyId, suggested.familyId);
        MeijiaServices.getInstance().suggestFriend(suggested.familyId, me.familyId, tokenOf("old3o@x.cn"));

        NotificationActivity messages = start(NotificationActivity.class);
        assertTrue(screenText(messages), screenText(messages).contains("接受") && screenText(messages).contains("加为亲友"));
        // clickShown picks the first visible accept button, which is the only request here.
        clickShown(messages, R.id.acceptInvite);
        assertEquals("已成为好友家庭", toast());
        clickShown(messages, R.id.sendSuggest);
        assertEquals("发送成功", toast());
        // Accepting leaves an "A" link. The suggestion sends my own request, which stays "W" from
        // me to the suggested family.
        assertEquals("A", link(me.familyId, asker.familyId));
        assertEquals("W", link(me.familyId, suggested.familyId));
        // Once handled, neither action is shown any more.
        assertFalse(screenText(messages), screenText(messages).contains("接受") || screenText(messages).contains("加为亲友"));
    }

    @Test
    public void messageListSaysWhenAlreadyFriendsOrAlreadyAskedOrEmpty() throws Exception {
        Records.User me = signIn("旧页四家", "old4@x.cn");
        NotificationActivity messages = start(NotificationActivity.class);
        assertTrue(screenText(messages), screenText(messages).contains("暂无消息"));

        Records.User asker = backend.addFamily("旧页四邻家", "Mom", "邻家妈", "old4o@x.cn", "secret");
        MeijiaServices.getInstance().addFriend(me.familyId, "", tokenOf("old4o@x.cn"));
        Records.User suggested = backend.addFamily("旧页四荐家", "Mom", "荐家妈", "old4s@x.cn", "secret");
        backend.makeFriends(asker.familyId, suggested.familyId);
        MeijiaServices.getInstance().suggestFriend(suggested.familyId, me.familyId, tokenOf("old4o@x.cn"));
        messages = start(NotificationActivity.class);

        // Makes the families friends behind the screen's back, so the stale accept button reports
        // them as friends already.
        backend.makeFriends(me.familyId, asker.familyId);
        clickShown(messages, R.id.acceptInvite);
        assertEquals("已经是好友家庭了", toast());
        // My own token requests the suggested family, so the suggestion's send then finds a
        // request already sent.
        MeijiaServices.getInstance().addFriend(suggested.familyId, "", app.getAccessToken());
        clickShown(messages, R.id.sendSuggest);
        assertEquals("已发送过好友请求", toast());
    }
}
