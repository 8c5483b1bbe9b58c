/*
 * Tests the feedback form, the about screen's version check, the upgrade download with its
 * signature check, and the help web page. offerPackage makes the backend offer an upgrade package.
 * It also sets the signatures the package manager reports for the installed app and for the
 * downloaded archive. openUpgradeLink goes from the about screen's check, through the confirm
 * dialog, to UpgradeActivity, resolving the link's intent the way the system does. clickRow,
 * confirm and text come from SettingsTest.
 */
package com.lanvevo.meijia;

import static com.lanvevo.meijia.SettingsTest.clickRow;
import static com.lanvevo.meijia.SettingsTest.confirm;
import static com.lanvevo.meijia.SettingsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.webkit.WebView;

import com.lanvevo.meijia.activity.AboutActivity;
import com.lanvevo.meijia.activity.FeedBackActivity;
import com.lanvevo.meijia.activity.SettingsActivity;
import com.lanvevo.meijia.activity.WebViewActivity;
import com.lanvevo.meijia.upgrade.UpgradeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.Records;

/** Feedback, about and the new version, the web page. */
public class SettingsAboutTest extends AppTest {

    /**
     * Bytes the backend serves as the package; the download test compares the saved file with
     * them.
     */
    private static final byte[] PACKAGE = "新版本安装包".getBytes();

    /** The server offers a package of this app; the device reads it as signed with signer (installed: "a1b2"). */
    private void offerPackage(String signer) {
        backend.offerUpgrade = true;
        backend.setUpgradePackage(PACKAGE);
        PackageManager pm = app.getPackageManager();
        // The installed app is signed with "a1b2", so offerPackage("a1b2") gives a matching
        // archive and any other signer gives a mismatch.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("a1b2")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(signer)};
        // The archive info is registered for the exact path upgrade.apk in the app's files
        // directory.
        shadowOf(pm).setPackageArchiveInfo(app.getFileStreamPath("upgrade.apk").getAbsolutePath(), archive);
    }

    /** The link of the upgrade note, opened as Android opens it: the activity that its VIEW filter names. */
    private UpgradeActivity openUpgradeLink() {
        AboutActivity about = start(AboutActivity.class);
        click(about, R.id.btnversion_check);
        confirm();
        Intent view = nextStarted(about);
        // Resolves through the manifest's intent filters rather than a named class, so the test
        // checks that the link really lands on UpgradeActivity.
        String target = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(UpgradeActivity.class.getName(), target);
        // Sets the resolved class on the intent so start() can launch it directly.
        return start(UpgradeActivity.class, view.setClassName(app, target));
    }

    // ---- feedback ----

    @Test
    public void feedbackNeedsMessageAndContactThenReachesTheServer() {
        Records.User u = user("fb");
        FeedBackActivity f = start(FeedBackActivity.class);
        // An empty message is refused first; once there is a message, the contact is checked.
        click(f, R.id.btn_submit);
        assertEquals(string(R.string.feedback_toast_not_empty), toast());
        type(f, R.id.feedback, "照片加载太慢");
        click(f, R.id.btn_submit);
        assertEquals(string(R.string.feedback_contact_toast_not_empty), toast());
        // A contact of only spaces is refused like an empty one.
        type(f, R.id.contact, "  ");
        click(f, R.id.btn_submit);
        assertEquals(string(R.string.feedback_contact_toast_not_empty), toast());
        // None of the refused tries reached the backend.
        assertFalse(backend.feedback.stream().anyMatch(x -> x.userId.equals(u.id)));

        type(f, R.id.contact, "qq 12345");
        click(f, R.id.btn_submit);
        assertEquals(string(R.string.feedback_toast_success), toast());
        // On success the screen closes and the backend holds both fields exactly as typed.
        assertTrue(f.isFinishing());
        assertTrue(backend.feedback.stream().anyMatch(x -> x.userId.equals(u.id)
                && x.content.equals("照片加载太慢") && x.contact.equals("qq 12345")));

        // The QQ button starts a VIEW intent.
        click(f, R.id.feedback_qq);
        assertEquals(Intent.ACTION_VIEW, nextStarted(f).getAction());
    }

    @Test
    public void refusedFeedbackKeepsTheScreenAndItsText() {
        Records.User u = user("fbx");
        FeedBackActivity f = start(FeedBackActivity.class);
        type(f, R.id.feedback, "无法上传");
        type(f, R.id.contact, "13900000000");
        // The user's sessions are ended, so the server refuses the submit; the screen stays open
        // and keeps the typed text.
        endSessions(u);
        click(f, R.id.btn_submit);
        assertEquals(string(R.string.feedback_toast_error), toast());
        assertFalse(f.isFinishing());
        assertEquals("无法上传", text(f, R.id.feedback));
    }

    // ---- about and the new version ----

    @Test
    public void aboutFindsTheNewVersionWhosePackageIsCheckedAndHandedToTheInstaller() throws Exception {
        offerPackage("a1b2");
        AboutActivity about = start(AboutActivity.class);
        // The version label is built from the installed package's versionName.
        assertEquals(string(R.string.About_version, app.getPackageManager().getPackageInfo(app.getPackageName(), 0)
                .versionName), text(about, R.id.version));

        UpgradeActivity up = openUpgradeLink();
        assertEquals(string(R.string.upgrade_label_success), text(up, R.id.progressLabel));
        // The saved upgrade.apk matches the served bytes, and the installer gets a VIEW intent
        // with the package-archive MIME type.
        assertArrayEquals(PACKAGE, Files.readAllBytes(app.getFileStreamPath("upgrade.apk").toPath()));
        Intent install = nextStarted(up);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(up.isFinishing());
    }

    @Test
    public void packageOfAnotherSignerIsDroppedAndNotInstalled() {
        offerPackage("c3d4");
        UpgradeActivity up = openUpgradeLink();
        assertEquals(string(R.string.upgrade_label_fail), text(up, R.id.progressLabel));
        assertNull(nextStarted(up));
        // A mismatched signer shows the fail label, starts no installer and deletes the downloaded
        // file.
        assertFalse(app.getFileStreamPath("upgrade.apk").exists());
    }

    @Test
    public void cancelStopsTheUpgrade() {
        offerPackage("a1b2");
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTask work is queued in waiting instead of running, so cancel is clicked before any
        // download happens.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        try {
            UpgradeActivity up = openUpgradeLink();
            click(up, R.id.btnCancel);
            assertTrue(up.isFinishing());
            // Running the queued work after cancel must not start the installer.
            waiting.forEach(Runnable::run);
            idle();
            assertNull(nextStarted(up));
        } finally {
            // Restores the normal executor even if an assertion fails.
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void aboutSaysSoWhenThereIsNoNewVersion() {
        backend.offerUpgrade = false;
        try {
            AboutActivity about = start(AboutActivity.class);
            click(about, R.id.btnversion_check);
            assertEquals(string(R.string.version_no_new), toast());
        } finally {
            // Puts the upgrade offer back even if an assertion fails.
            backend.offerUpgrade = true;
        }
    }

    // ---- web page ----

    @Test
    public void helpRowOpensTheHelpPageWhoseMailLinksOpenTheMailApp() throws Exception {
        user("web");
        SettingsActivity settings = start(SettingsActivity.class);
        clickRow(settings, string(R.string.help_title));
        WebViewActivity page = start(WebViewActivity.class, nextStarted(settings));
        assertEquals(string(R.string.help_title), text(page, R.id.titleBarTitle));
        WebView web = (WebView) page.findViewById(R.id.webView);
        // The page loads help.html from the backend's base URL.
        assertEquals(backend.baseUrl() + "/help.html", shadowOf(web).getLastLoadedUrl());

        // A mailto link is handed to the mail app as a SENDTO intent carrying the same address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@test.example");
        Intent mail = nextStarted(page);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@test.example", mail.getDataString());
        // An http page returns false, so the WebView loads it itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, backend.baseUrl() + "/html/marriedDesc.html"));
        shadowOf(app).checkActivities(true); // no mail app on this device
        // With checkActivities on, no activity resolves, and the mailto link must leave the page
        // open.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@test.example");
        assertFalse(page.isFinishing());
    }
}
