/*
 * Tests the app's push handling against the in-process backend, covering both delivery paths.
 * push() sends the broadcast a JPush delivery carries, and gcm() runs GCMIntentService on one
 * message and returns the notification it posted. The tests then check three effects: the local
 * post cache read through ActivityInfo.query, a notice's read status on the backend, and the
 * screen that gets started. friendOf and noticeTo set up and look up the backend records those
 * pushes point at. Each test signs in its own family with its own login ids.
 */
package com.lanvevo.meijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import backend.Records;
import cn.jpush.android.api.JPushInterface;

import com.lanvevo.meijia.activity.DetailActivity;
import com.lanvevo.meijia.activity.FriendHomeListActivity;
import com.lanvevo.meijia.activity.LanvevoMainActivity;
import com.lanvevo.meijia.activity.NotificationActivity;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.model.ActivityInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Push messages. JPush delivers them as broadcasts to PushReceiver; GCM hands them to GCMIntentService.
 */
public class PushTest extends AppTest {

    /** A push as the push service delivers it: a broadcast with the message's extra JSON. */
    private void push(String action, String... extra) throws Exception {
        JSONObject json = new JSONObject();
        // extra holds alternating key and value pairs, so its length must be even; an odd count
        // reads past the end at extra[i + 1].
        for (int i = 0; i < extra.length; i += 2) {
            json.put(extra[i], extra[i + 1]);
        }
        // The package name is added as a category, and the payload goes under
        // JPushInterface.EXTRA_EXTRA. With no pairs the extra is the empty string rather than
        // "{}", which is the "notice without its extra" case in the last JPush test.
        app.sendBroadcast(new Intent(action).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, extra.length == 0 ? "" : json.toString()));
        // Runs idle() before returning, so callers assert on the receiver's results.
        idle();
    }

    /** A GCM message handed to the app's service; the notification it shows, or null. */
    private Notification gcm(String type, String refId, String content) {
        // Mimics a C2DM RECEIVE intent whose extras are content, type, refId and a fixed message
        // id.
        Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("content", content)
                .putExtra("type", type).putExtra("refId", refId).putExtra("id", "m1");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so that getNotification(0) below can't return one left by a
        // previous gcm call in the same test.
        nm.cancelAll();
        Robolectric.buildIntentService(GCMIntentService.class, msg).create().handleIntent();
        idle();
        // Returns the notification posted with id 0, or null if the service posted none; the last
        // test relies on null for dropped messages.
        return shadowOf(nm).getNotification(0);
    }

    private Records.User friendOf(Records.User me, String familyName, String loginId) {
        Records.User friend = backend.addFamily(familyName, "Mom", "友妈", loginId, "secret");
        backend.makeFriends(me.familyId, friend.familyId);
        return friend;
    }

    /**
     * Returns the first notice of that type addressed to familyId, or null, scanning
     * backend.notices while holding the backend's lock.
     */
    private Records.Notice noticeTo(String familyId, String type) {
        synchronized (backend) {
            for (Records.Notice n : backend.notices) {
                if (n.toFamilyId.equals(familyId) && n.type.equals(type)) {
                    return n;
                }
            }
        }
        return null;
    }

    @Test
    public void commentPushCachesThePostAndOpeningItMarksReadAndShowsIt() throws Exception {
        Records.User me = signIn("推送一家", "push1@x.cn");
        friendOf(me, "推送一友家", "push1f@x.cn");
        Records.Activity act = backend.addActivity(me.id, "我家出游", new byte[] {1});
        // The friend's family comments with its own token, which is expected to leave a type "a"
        // notice for the signed-in family.
        MeijiaServices.getInstance().addComment(act.id, "真好看", "", tokenOf("push1f@x.cn"), app);
        Records.Notice notice = noticeTo(me.familyId, "a");

        // A received comment push stores the post in the local cache with its description and a
        // comment count of 1.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "type", "a", "refId", act.id);
        ActivityInfo cached = ActivityInfo.query(app.getDbHelper(), act.id);
        assertEquals("我家出游", cached.desc);
        assertEquals(1, cached.commCount);

        // Opening the push with its nId sets the backend notice's status to "1" and starts
        // DetailActivity showing the cached post.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "nId", notice.id, "type", "a", "refId", act.id);
        assertEquals("1", notice.status);
        Activity detail = startNext();
        assertEquals(DetailActivity.class, detail.getClass());
        assertTrue(screenText(detail.getWindow().getDecorView()).contains("我家出游"));
    }

    @Test
    public void onlyACommentPushRaisesACachedCountAndAGonePostIsNotCached() throws Exception {
        Records.User me = signIn("推送二家", "push2@x.cn");
        Records.User friend = friendOf(me, "推送二友家", "push2f@x.cn");
        Records.Activity act = backend.addActivity(friend.id, "友家出游", new byte[] {1});
        // A type "0" push caches the post with a count of 0.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "type", "0", "refId", act.id);
        assertEquals(0, ActivityInfo.query(app.getDbHelper(), act.id).commCount);

        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "type", "a", "refId", act.id);
        // The "a" push raises the count to 1, and the later "0" push leaves it at 1.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "type", "0", "refId", act.id);
        assertEquals(1, ActivityInfo.query(app.getDbHelper(), act.id).commCount);

        Records.Activity gone = backend.addActivity(friend.id, "已删除", new byte[] {1});
        // The post is deleted only on the backend, so the push finds nothing to cache.
        gone.deleted = true;
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "type", "0", "refId", gone.id);
        assertNull(ActivityInfo.query(app.getDbHelper(), gone.id));
    }

    @Test
    public void openingAFriendRequestMarksItReadAndShowsTheMessagesTab() throws Exception {
        Records.User me = signIn("推送三家", "push3@x.cn");
        Records.User other = backend.addFamily("推送三邻家", "Mom", "邻家妈", "push3o@x.cn", "secret");
        // The other family sends a friend request to the signed-in family, which leaves a type "b"
        // notice.
        MeijiaServices.getInstance().addFriend(me.familyId, "", tokenOf("push3o@x.cn"));
        Records.Notice request = noticeTo(me.familyId, "b");

        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "nId", request.id, "type", "b", "refId", other.familyId);
        assertEquals("1", request.status);
        Activity main = startNext();
        assertEquals(LanvevoMainActivity.class, main.getClass());
        String text = screenText(main.getWindow().getDecorView());
        // The request text and the accept button show that the messages tab is on screen.
        assertTrue(text, text.contains("请求加你们为好友家庭") && text.contains("接受"));
    }

    @Test
    public void otherOpenedNoticesGoToTheFriendHomeOrTheMainScreen() throws Exception {
        Records.User me = signIn("推送四家", "push4@x.cn");
        Records.User friend = friendOf(me, "推送四友家", "push4f@x.cn");

        // A type "c" push opens FriendHomeListActivity, with mfId passed on as the familyId extra.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "nId", "n0", "type", "c", "refId", friend.familyId, "mfId",
                friend.familyId);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FriendHomeListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(friend.familyId, next.getStringExtra("familyId"));

        // a post that was never cached, and a notice without its extra, open the main screen
        Records.Activity act = backend.addActivity(friend.id, "没缓存", new byte[] {1});
        // The post was added on the backend but never pushed as received, so it is not cached;
        // opening it falls back to the main screen without a "mode" extra.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "nId", "n0", "type", "0", "refId", act.id);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(LanvevoMainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("mode"));
        // No extras at all: the main screen opens as well.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED);
        assertEquals(LanvevoMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gcmPostMessageNotifiesAndOpensTheLatestPost() throws Exception {
        Records.User me = signIn("推送五家", "push5@x.cn");
        Records.User friend = friendOf(me, "推送五友家", "push5f@x.cn");
        Records.Activity first = backend.addActivity(friend.id, "第一次出游", new byte[] {1});
        Records.Activity second = backend.addActivity(friend.id, "第二次出游", new byte[] {1});
        // Caches the second post with a comment count of 0 before any GCM message arrives.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "type", "0", "refId", second.id);

        gcm("0", first.id, "友妈发了新动态");
        // The comment message raises the cached count to 1 and shows the message content as the
        // notification text.
        Notification shown = gcm("a", second.id, "友妈评论了动态");
        assertEquals("友妈评论了动态", shadowOf(shown).getContentText());
        assertEquals(1, ActivityInfo.query(app.getDbHelper(), second.id).commCount);
        // The notification's content intent carries the post as an ActivityAttr under "ACT_OBJ",
        // and starting DetailActivity with it shows that post.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(second.id, ((ActivityAttr) open.getSerializableExtra("ACT_OBJ")).id);
        Activity detail = start(DetailActivity.class, open);
        assertTrue(screenText(detail.getWindow().getDecorView()).contains("第二次出游"));
    }

    @Test
    public void gcmRequestAndAcceptMessagesOpenTheirScreensAndIncompleteOnesAreDropped() throws Exception {
        Records.User me = signIn("推送六家", "push6@x.cn");
        Records.User friend = friendOf(me, "推送六友家", "push6f@x.cn");
        // A request message opens NotificationActivity, and an accept message opens the main
        // screen.
        assertEquals(NotificationActivity.class.getName(), shadowOf(gcm("b", friend.familyId, "好友请求").contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals(LanvevoMainActivity.class.getName(), shadowOf(gcm("c", friend.familyId, "已接受").contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // A message with empty content, or one about a deleted post, posts no notification.
        assertNull(gcm("b", friend.familyId, ""));
        Records.Activity gone = backend.addActivity(friend.id, "已删除", new byte[] {1});
        gone.deleted = true;
        assertNull(gcm("0", gone.id, "友妈发了新动态"));
    }
}
