/*
 * Tests for posting photos, the activity detail and the photo viewers, run under Robolectric
 * against the shared in-memory backend. gallery writes real JPEG files to external storage and
 * serves them through the Media provider, which is registered under the MediaStore authority and
 * reads the static media cursor. The picker is reached through a chain of screens: the chooser
 * dialog, the album list, then the photo grid. pick records poster, albums, toAlbums and toGrid,
 * and done must follow pick, because it feeds the grid's result to the album list and the album
 * list's result to the post screen. Uploads run when runPostService executes the service intent
 * the send started. After each test, drainThumbnails waits for the picker's thumbnail threads.
 */
package com.lanvevo.meijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevo.meijia.activity.DetailActivity;
import com.lanvevo.meijia.activity.LanvevoMainActivity;
import com.lanvevo.meijia.activity.PhotoViewActivity;
import com.lanvevo.meijia.activity.PostPhotoActivity;
import com.lanvevo.meijia.activity.RetryTaskActivity;
import com.lanvevo.meijia.model.ActivityAttr;
import com.lanvevo.meijia.service.PostEventService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.Records;

/**
 * Posting photos, the activity detail, the photo viewers.
 */
public class PostingTest extends AppTest {

    @Test
    public void postPickedAndTakenPhotosWithText() throws Exception {
        Records.User me = signIn("发图家", "post1@example.com");
        gallery("相机", 3);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.5);
        // The location is simulated before the post screen starts, so the screen's address lookup
        // sees it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        click(main, R.id.event_post_page_btn);
        Activity post = start(nextStarted(main));
        // The address shows a city with both coordinates at four decimals.
        assertEquals("上海市（31.2000,121.5000）", text(post, R.id.address));
        type(post, R.id.postText, "周末去公园");

        // Photos 0 and 2 are tapped, so the done button counts 2.
        Activity grid = pick(post, 0, 2);
        assertEquals("完成(2)", text(grid, R.id.titleBtnNext));
        done(grid);
        // and one from the camera
        Intent camera = choose(post, 1).intent;
        // The camera is told to write to this Uri. The test writes a JPEG there itself and returns
        // RESULT_OK with no data, so the screen must load the shot from the Uri it supplied.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(shot.getPath())) {
            out.write(jpeg(4));
        }
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        // 2 picked plus 1 shot makes 3 photos, and the grid adds one cell for adding more.
        assertEquals(3 + 1, ((AdapterView<?>) post.findViewById(R.id.gridViewPhoto)).getCount()); // and the add cell

        click(post, R.id.titleBtnNext);
        // Sending closes the screen at once; the upload happens only when the service runs next.
        assertTrue(post.isFinishing());
        runPostService();

        assertEquals("发送成功", toast());
        Records.Activity act = posted(me);
        assertEquals("周末去公园", act.desc);
        assertEquals("上海市", act.city);
        assertEquals(31.2, act.latitude, 0.0001);
        String[] ids = act.resId.split(",");
        assertEquals(3, ids.length);
        // Each id maps to distinct bytes, so all three photos were uploaded and none twice.
        assertEquals(3, new HashSet<String>(Arrays.asList(text(ids[0]), text(ids[1]), text(ids[2]))).size());
        assertTrue(screenText(main.getWindow().getDecorView()).contains("周末去公园"));
        // the notice of the post opens its detail
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The post's notification carries a PendingIntent; its saved intent is what a tap would
        // start.
        Intent shown = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(act.id, ((ActivityAttr) shown.getSerializableExtra("ACT_OBJ")).id);
        assertEquals(DetailActivity.class.getName(), shown.getComponent().getClassName());
    }

    @Test
    public void detailCommentsRepliesAndDeletes() throws Exception {
        Records.User me = signIn("详情家", "detail1@example.com");
        // a stray "]" before an emoticon
        Records.Activity act = backend.addActivity(me.id, "生日蛋糕:] [微笑]", jpeg(1), jpeg(2));
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        shadowOf((ListView) main.findViewById(R.id.mainEventList)).performItemClick(1);
        Activity detail = start(nextStarted(main));
        ListView rows = (ListView) detail.findViewById(android.R.id.list);
        assertTrue(screenText(rows).contains("生日蛋糕"));
        Spanned header = (Spanned) ((TextView) rows.getChildAt(0).findViewById(R.id.commentText)).getText();
        assertEquals(1, header.getSpans(0, header.length(), ImageSpan.class).length);
        // One header row plus one row per photo: 1 + 2 = 3.
        assertEquals(1 + 2, rows.getCount());
        // Rows 1 and 2 are the photos; row 2 shows the second one.
        assertNotNull(((ImageView) rows.getChildAt(2).findViewById(R.id.photo)).getDrawable());

        type(detail, R.id.comment, "真好看");
        click(detail, R.id.sendComment);
        assertEquals("真好看", backend.comments.get(backend.comments.size() - 1).content);
        assertTrue(screenText(rows).contains("真好看"));
        assertEquals(1 + 2 + 1, rows.getCount());

        // a reply to that comment, then a plain comment again
        String first = backend.comments.get(backend.comments.size() - 1).id;
        // Row 3 is the first comment, the one after the header and two photos. Tapping it turns
        // the box into a reply to its author.
        shadowOf(rows).performItemClick(3);
        EditText box = (EditText) detail.findViewById(R.id.comment);
        assertEquals("回复 爸爸：", box.getHint().toString());
        type(detail, R.id.comment, "谢谢");
        click(detail, R.id.sendComment);
        Records.Comment reply = backend.comments.get(backend.comments.size() - 1);
        // The reply's content keeps the hint's prefix, and refId points at the comment replied to.
        assertEquals("回复 爸爸：谢谢", reply.content);
        assertEquals(first, reply.refId);
        assertEquals("写评论…", box.getHint().toString());
        type(detail, R.id.comment, "再来一张");
        click(detail, R.id.sendComment);
        Records.Comment plain = backend.comments.get(backend.comments.size() - 1);
        assertEquals("再来一张", plain.content);
        // After a reply the box goes back to plain comments, whose refId is empty.
        assertEquals("", plain.refId);
        // Header, 2 photos and 3 comments make 6 rows.
        assertEquals(1 + 2 + 3, rows.getCount());

        // an emoticon goes into the box
        click(detail, R.id.inputTypeIcon);
        GridView faces = (GridView) detail.findViewById(R.id.faceGridView);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.faceLayout).getVisibility());
        // Face 0 inserts the first name of the expression_name array into the box.
        faces.performItemClick(null, 0, 0);
        assertEquals(detail.getResources().getStringArray(R.array.expression_name)[0], box.getText().toString());

        delete(detail);
        // Confirming the delete marks the backend record deleted and closes the screen.
        assertTrue(act.deleted);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailRefusesEmptyCommentsAndDeletesOnlyOwnActivities() throws Exception {
        Records.User me = signIn("规则家", "rules1@example.com");
        Records.User friend = backend.addFamily("邻居家", "Mom", "妈妈", "rules2@example.com", "secret");
        backend.makeFriends(me.familyId, friend.familyId);
        Activity theirs = detail(backend.addActivity(friend.id, "邻居的花"));
        // A friend's activity has no delete action.
        assertEquals(View.GONE, theirs.findViewById(R.id.titleBarAction2).getVisibility());
        // Whitespace alone counts as empty.
        type(theirs, R.id.comment, "  ");
        click(theirs, R.id.sendComment);
        assertEquals("评论不能为空", toast());

        // own: a failed delete keeps the screen, one deleted elsewhere already closes it
        Records.Activity act = backend.addActivity(me.id, "我的花");
        Activity mine = detail(act);
        // With the session gone the backend no longer knows the token, so the delete fails.
        Backend.Session session = backend.sessions.remove(app.getAccessToken());
        delete(mine);
        assertEquals("删除失败", toast());
        assertFalse(mine.isFinishing());
        backend.sessions.put(app.getAccessToken(), session);
        // Marked deleted on the backend; the second delete then closes the screen as well.
        act.deleted = true;
        delete(mine);
        assertTrue(mine.isFinishing());
    }

    @Test
    public void photoViewersShowTheTappedPhoto() throws Exception {
        Records.User me = signIn("看图家", "viewer1@example.com");
        // Nine photos with shades repeating 1–6, then 1–3.
        Records.Activity act = backend.addActivity(me.id, "九张照片", jpeg(1), jpeg(2), jpeg(3), jpeg(4), jpeg(5), jpeg(6), jpeg(1), jpeg(2), jpeg(3));
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        ListView list = (ListView) main.findViewById(R.id.mainEventList);
        GridView photos = (GridView) list.getChildAt(1).findViewById(R.id.photoGridView);
        // the row's grid scrolled on to its seventh photo
        for (int k = 0; k < 4; k++) {
            photos.scrollListBy(60);
        }
        idle();
        // Child indices count from the first visible cell, so position 6 is child 6 − first
        // visible position.
        ImageView seventh = (ImageView) photos.getChildAt(6 - photos.getFirstVisiblePosition()).findViewById(R.id.photo);
        String shown = shadowOf(((BitmapDrawable) seventh.getDrawable()).getBitmap()).getCreatedFromPath();
        // The row loads the 200-pixel size: the bitmap path ends in the seventh photo's resource
        // id plus "_s200".
        assertTrue(shown.endsWith("/" + act.resId.split(",")[6] + "_s200"));
        // Tapping position 2 opens the pager on page 2 of 9.
        photos.performItemClick(photos.getChildAt(2), 2, 2);
        ViewPager pager = (ViewPager) start(nextStarted(main)).findViewById(R.id.viewPager);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(((ImageView) pager.getChildAt(pager.getChildCount() - 1)).getDrawable());

        // from the detail's second photo row
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity detail = start(nextStarted(main));
        // Detail row 2 is its second photo (row 0 is the header), so the pager opens at index 1.
        shadowOf((ListView) detail.findViewById(android.R.id.list)).performItemClick(2);
        pager = (ViewPager) start(nextStarted(detail)).findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());

        // one photo of the server, by its id, zoomed with two fingers
        String id = act.resId.split(",")[0];
        Activity one = start(PhotoViewActivity.class, new Intent(app, PhotoViewActivity.class).putExtra("resourceId", id));
        ImageView photo = (ImageView) one.findViewById(R.id.photo);
        assertNotNull(photo.getDrawable());
        // First finger down at (100,100).
        touch(photo, MotionEvent.ACTION_DOWN, 100, 100);
        float before = scale(photo);
        // The second finger, pointer index 1 in the action bits, lands at (200,100), 100 px from
        // the first.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        // Moving the fingers to (50,100) and (250,100) makes them 200 px apart, so the scale
        // doubles.
        touch(photo, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
        assertEquals(2 * before, scale(photo), 0.001);
        // An unknown resource id ends in the load-failure toast.
        start(PhotoViewActivity.class, new Intent(app, PhotoViewActivity.class).putExtra("resourceId", "none"));
        assertEquals("加载失败", toast());

        // a photo of the card, by a long press in the picker
        List<String> card = gallery("相机", 2);
        Activity post = start(PostPhotoActivity.class);
        Activity grid = pick(post);
        GridView cells = (GridView) grid.findViewById(R.id.gridview);
        // A long press on cell 1 opens a viewer of that local file instead of selecting it.
        cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getChildAt(1), 1, 1);
        Intent local = nextStarted(grid);
        assertEquals(card.get(1), local.getStringExtra("filePath"));
        assertNotNull(((ImageView) start(local).findViewById(R.id.photo)).getDrawable());
    }

    @Test
    public void pickerTakesAtMostNinePhotos() throws Exception {
        signIn("九图家", "nine1@example.com");
        gallery("相机", 30);
        // Thumbnails come back null for these photos.
        ShadowMediaStore.setStubBitmapForThumbnails(null); // the device makes no thumbnails of these
        Activity post = start(PostPhotoActivity.class);
        // Ten taps: the tenth is refused with the limit toast, and the count stays at 9.
        Activity grid = pick(post, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        assertEquals("最多只能选择9张照片", toast());
        assertEquals("完成(9)", text(grid, R.id.titleBtnNext));
        // down the grid and back to its top
        GridView shown = (GridView) grid.findViewById(R.id.gridview);
        // 1200 px down and 1600 px up ends at the top after views have been recycled, and cell 0
        // still shows as selected.
        for (int dy : new int[] {400, 400, 400, -400, -400, -400, -400}) {
            shown.scrollListBy(dy);
        }
        idle();
        assertEquals(View.VISIBLE, shown.getChildAt(0).findViewById(R.id.selectIcon).getVisibility());
        // one off and another on
        tap(grid, 0);
        // Tapping a selected photo clears it: 9 − 1 = 8.
        assertEquals("完成(8)", text(grid, R.id.titleBtnNext));
        tap(grid, 9);
        done(grid);
        AdapterView<?> cells = (AdapterView<?>) post.findViewById(R.id.gridViewPhoto);
        // With nine photos the post grid drops its add cell, so the count is 9, not 10.
        assertEquals(9, cells.getCount()); // no add cell
    }

    @Test
    public void draftIsKeptThroughARefreshAndRestored() throws Exception {
        signIn("草稿家", "draft1@example.com");
        List<String> card = gallery("相机", 2);
        LanvevoMainActivity main = start(LanvevoMainActivity.class);
        // Built with a controller so the test can drive the screen through pause, stop and
        // destroy.
        ActivityController<PostPhotoActivity> screen = Robolectric.buildActivity(PostPhotoActivity.class).setup();
        Activity post = screen.get();
        type(post, R.id.postText, "还没写完");
        done(pick(post, 1));
        click(post, R.id.titleBarBack); // leaves without sending
        screen.pause().stop().destroy();

        // A refresh of the main screen must not lose the draft.
        click(main, R.id.titleBarRefresh);
        Activity again = start(PostPhotoActivity.class);
        assertEquals("还没写完", text(again, R.id.postText));
        // The restored draft has its one photo plus the add cell.
        assertEquals(1 + 1, ((AdapterView<?>) again.findViewById(R.id.gridViewPhoto)).getCount());
        assertEquals(Collections.singleton(card.get(1)), app.getSelectUriList());
    }

    @Test
    public void failedPostIsRetriedFromItsNotice() throws Exception {
        Records.User me = signIn("重发家", "retry1@example.com");
        gallery("相机", 1);
        Activity post = start(PostPhotoActivity.class);
        type(post, R.id.postText, "网络不好");
        done(pick(post, 0));
        click(post, R.id.titleBtnNext);
        // The session is removed after send but before the service runs, so the upload fails and
        // no activity exists.
        Backend.Session session = backend.sessions.remove(app.getAccessToken());
        runPostService();
        assertNull(posted(me));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        // The failure notice uses RemoteViews, so its text is read by inflating them.
        assertEquals("发送失败", text(notice, R.id.status));
        backend.sessions.put(app.getAccessToken(), session);
        Intent retry = shadowOf(notice.contentIntent).getSavedIntent();
        // The retry screen finishes at once and starts the post service again, which
        // runPostService then runs.
        assertTrue(start(RetryTaskActivity.class, retry).isFinishing());
        runPostService();

        assertEquals("网络不好", posted(me).desc);
        assertEquals(1, posted(me).resId.split(",").length);
        assertEquals("发送成功", toast());
        // A successful post leaves no draft.
        assertNull(MeijiaServices.getInstance().getActDraft(app));
    }

    /** The picker's thumbnail thread outlives its screen: let it finish what it was given while the device serves thumbnails. */
    @After
    public void drainThumbnails() {
        // Passes until three in a row find no thread that is not WAITING and has "RenderTask" on
        // its stack. A busy pass resets the count to zero.
        for (int quiet = 0; quiet < 3;) {
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                busy |= t.getKey().getState() != Thread.State.WAITING && Arrays.toString(t.getValue()).contains("RenderTask");
            }
            quiet = busy ? 0 : quiet + 1;
            idle();
        }
    }

    // ---- helpers

    private static Records.Activity posted(Records.User me) {
        // Returns the last matching activity in the map's iteration order, or null when the family
        // has none.
        Records.Activity found = null;
        for (Records.Activity a : backend.activities.values()) {
            found = me.familyId.equals(a.familyId) ? a : found;
        }
        return found;
    }

    private static byte[] jpeg(int shade) {
        // A 40×30 bitmap filled with a colour set by shade, stored at JPEG quality 90, so
        // different shades give different bytes.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(50 * shade, 100, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The detail screen of an activity, opened as a notice opens it. */
    private Activity detail(Records.Activity a) {
        // Copies the four fields the screen reads into the same "ACT_OBJ" extra the post
        // notification carries.
        ActivityAttr attr = new ActivityAttr();
        attr.id = a.id;
        attr.familyId = a.familyId;
        attr.desc = a.desc;
        attr.resId = a.resId;
        return start(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("ACT_OBJ", attr));
    }

    /** The title's delete, confirmed. */
    private static void delete(Activity detail) {
        click(detail, R.id.titleBarAction2);
        // The confirm dialog's positive button performs the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** One touch event with a finger at each (x, y). */
    private static void touch(View v, int action, float... xy) {
        // Coordinates come in (x, y) pairs, so a trailing odd value is ignored. Pointer ids are 0,
        // 1, … in pair order.
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // Times, meta state, buttons, device, edges, source and flags are all 0, and both
        // precisions are 1.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // The x scale of the image matrix stands for the zoom.
        return m[Matrix.MSCALE_X];
    }

    /** A photo of the server, as its bytes. */
    private static String text(String resId) {
        // Arrays.toString turns equal bytes into equal strings, which lets the set above count
        // distinct photos.
        return Arrays.toString(backend.resources.get(resId).bytes);
    }

    private static String text(Notification n, int id) {
        // Inflates the notice's RemoteViews against the application to read one TextView.
        View v = n.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Photos on the card, listed by the device's media store in one album. */
    private static List<String> gallery(String album, int count) throws Exception {
        // Files are named img0.jpg, img1.jpg, …; their row _IDs start at 1; and each file's bytes
        // use shade i.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album);
        dir.mkdirs();
        MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            File f = new File(dir, "img" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(jpeg(i));
            }
            rows.addRow(new Object[] {i + 1, f.getPath(), album});
            paths.add(f.getPath());
        }
        // Registers the provider under the MediaStore authority and gives the store an 8×8 stub
        // thumbnail. A later call replaces the cursor.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        media = rows;
        // The paths come back in row order, so card.get(i) is the photo at grid position i.
        return paths;
    }

    static MatrixCursor media;

    public static class Media extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any query, whatever its Uri, selection or order, gets the same cursor rewound to
            // before its first row, so each screen reads every row from the start.
            media.moveToPosition(-1);
            return media;
        }

        /** Scans a file for the camera: the file keeps its own address. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle found = new Bundle();
            // The scanned file's Uri is returned under EXTRA_STREAM.
            found.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return found;
        }
    }

    /**
     * Set by pick and read by done on the same test instance.
     */
    private Activity poster, albums;
    private Intent toAlbums, toGrid;

    /** Taps the add cell of the post screen and the chooser's item (0 album, 1 camera). */
    private static ShadowActivity.IntentForResult choose(Activity post, int item) {
        ((ViewGroup) post.findViewById(R.id.gridViewPhoto)).getChildAt(0).performClick();
        // Child 0 of the post grid is the add cell. The returned intent is what receiveResult must
        // be given back to match the request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(post).getNextStartedActivityForResult();
    }

    /** Opens the multi-picker from the post screen (album in the chooser, then the first album) and taps photos. */
    private Activity pick(Activity post, int... photos) throws Exception {
        poster = post;
        toAlbums = choose(post, 0).intent;
        // The album intent is resolved through the package manager to a concrete class before it
        // is started.
        albums = start(new Intent(toAlbums).setClassName(app,
                app.getPackageManager().resolveActivity(toAlbums, 0).activityInfo.name));
        // The first album opens the photo grid for a result.
        shadowOf((ListView) albums.findViewById(android.R.id.list)).performItemClick(0);
        toGrid = shadowOf(albums).getNextStartedActivityForResult().intent;
        return tap(start(toGrid), photos);
    }

    private static Activity tap(Activity grid, int... photos) {
        AbsListView cells = (AbsListView) grid.findViewById(R.id.gridview);
        for (int i : photos) {
            // Child index equals position only while the grid shows its top rows, as at its first
            // display or after the scroll back above.
            cells.performItemClick(cells.getChildAt(i), i, i);
        }
        return grid;
    }

    /** The grid's "done": its result goes back to the album list, and the list's to the post screen. */
    private void done(Activity grid) {
        click(grid, R.id.titleBtnNext);
        // The grid's result goes back first, so the album list can set its own result before that
        // is passed to the post screen.
        shadowOf(albums).receiveResult(toGrid, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        shadowOf(poster).receiveResult(toAlbums, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        idle();
    }

    private void runPostService() {
        // Takes the service intent the send or the retry started and runs PostEventService on this
        // thread, so the upload finishes before the assertions.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(PostEventService.class, intent).create().handleIntent();
        idle();
    }
}
