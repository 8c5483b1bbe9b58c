package com.lanvevo.meijia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Records;

import com.lanvevo.meijia.activity.StartActivity;
import com.lanvevo.meijia.model.FamilyCreateResult;
import com.lanvevo.meijia.model.Result;

/**
 * Base of the tests: one backend replacement on 127.0.0.1 for the whole run, the app pointed at it through the
 * meijia.base.url property, and the helpers a user's steps need (start a screen, wait for the app's background work).
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected static final Backend backend = AppTestRunner.backend();

    private static int seq;

    protected FamilySocialApplication app;

    @Before
    public void setUpApp() {
        app = (FamilySocialApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A new family with its first member (Dad) on the backend, signed in on this device as the app does after a login. */
    protected Records.User signIn(String familyName, String loginId) {
        Records.User user = backend.addFamily(familyName, "Dad", "爸爸", loginId, "secret");
        useAccount(loginId);
        return user;
    }

    /** Signs this device in to an account that already exists on the backend, as the app's login does. */
    protected void useAccount(String loginId) {
        Result<FamilyCreateResult> result = MeijiaServices.getInstance().login(loginId, "secret", app);
        StartActivity.saveLoginInfo(app, Robolectric.buildActivity(Activity.class).create().get(), result.getData(), loginId);
    }

    /** A signed-in user of a new family, signed in with a password under an e-mail login. */
    protected Records.User user(String tag) {
        String id = unique(tag);
        return signIn("家" + id, id + "@test.example");
    }

    /** A name that no other test of the run uses (one backend serves them all). */
    protected static String unique(String prefix) {
        return prefix + (++seq) + Long.toString(System.nanoTime() % 10000000L, 36);
    }

    /** The session token of another family's member, without signing in on this device. */
    protected static String tokenOf(String loginId) {
        return MeijiaServices.getInstance()
                .login(loginId, "secret", (FamilySocialApplication) RuntimeEnvironment.getApplication()).getData()
                .getToken();
    }

    /** The session on the server ends (signed out elsewhere): the app's token no longer works. */
    protected static void endSessions(Records.User u) {
        synchronized (backend) {
            backend.sessions.values().removeIf(s -> s.userId.equals(u.id));
        }
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }

    /** A small picture on the backend, by its id. */
    protected static String picture(String id) {
        Records.Resource r = new Records.Resource();
        r.id = id;
        r.name = id + ".png";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        r.bytes = png.toByteArray();
        synchronized (backend) {
            backend.resources.put(id, r);
        }
        return id;
    }

    /** Waits until the app's background threads have been idle for a while and the main looper has run what they posted. */
    protected static void idle() {
        for (int quiet = 0, i = 0; quiet < 8 && i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy() ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** idle() until done holds (at most 200 rounds), for outcomes that take several rounds of background work. */
    protected static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    /** Waits until the outcome shows, and fails if it does not. */
    protected static void await(BooleanSupplier done) {
        waitUntil(done);
        assertTrue(done.getAsBoolean());
    }

    /** A command, AsyncTask or IntentService thread that is not parked waiting for work. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            String n = e.getKey().getName();
            if (n.startsWith("SmartCommands") || n.startsWith("AsyncTask") || n.startsWith("IntentService")) {
                boolean waiting = false;
                for (StackTraceElement f : e.getValue()) {
                    waiting |= f.getMethodName().equals("getTask") || f.getMethodName().equals("next")
                            && f.getClassName().equals("android.os.MessageQueue");
                }
                // a pool thread just handed a task still shows getTask, but runs
                if (!waiting || e.getKey().getState() == Thread.State.RUNNABLE) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen the app opened last (through the application or an activity), started as Android would. */
    protected static Activity startNext() throws ClassNotFoundException {
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The screen that the activity opened, started as Android would. */
    protected static Activity follow(Activity from) throws ClassNotFoundException {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return start(nextStarted(from));
    }

    protected static Activity start(Intent intent) throws ClassNotFoundException {
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    protected static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the positive button of the dialog that shows. */
    protected static void confirm() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An SMS as the radio hands it over (a GSM deliver PDU with UCS-2 text) to the registered receivers. */
    protected static void deliverSms(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0, 4, 4, (byte) 0x81, 0x01, 0x56, 0, 8, 0x42, 0x10, 0x71, 0x21, 0x43, 0, 0, (byte) body.length};
        byte[] pdu = new byte[head.length + body.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        idle();
    }

    /** The texts a user sees in the activity's window, in order. */
    protected static String screenText(Activity a) {
        return screenText(a.getWindow().getDecorView());
    }

    /** The first ListView in the view's tree. */
    protected static ListView list(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts a user sees on the screen, in order. */
    protected static String screenText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** A content provider that a test answers queries from; nothing is written to it. */
    protected abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Draws the activity's window into a PNG file. */
    protected static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
