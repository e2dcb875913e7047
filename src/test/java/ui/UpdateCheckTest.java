/*
 * Drives the app's update check end to end under Robolectric. An HttpServer returned by proxy
 * serves update files from a folder. The app is then started, or its settings screen opened, and
 * the tests follow the toasts, the offer dialog, the storage-permission request and the install
 * intent that result. Shadowed package data makes the downloaded path look like a newer build
 * signed like the installed app, so the app hands it to the installer. Each test stops its server,
 * and the proxy properties are cleared after every test.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrintTestPrinter.proxy;
import static ui.PrintTestPrinter.startApp;
import static ui.PrintTestPrinter.waitUntil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.epaste.printer.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import utils.App;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * The Robolectric application, cast to the app's own class; its shadow records started
     * activities and granted permissions.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /** The hosts the stand-in server answers for; none at first, so every fetch gets 404. */
    @Rule
    public TemporaryFolder hosts = new TemporaryFolder();

    @After
    public void clearProxy() {
        // http.proxyHost and http.proxyPort are JVM-wide system properties, so left set they would
        // still route the next test's connections.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Clicks the main screen's custom button, then builds and sets up a CustomActivity from the
     * intent that click started, so callers reach the settings screen's buttons.
     */
    private ActivityController<CustomActivity> openSettings(MainActivity main) {
        main.findViewById(R.id.custom).performClick();
        return Robolectric.buildActivity(CustomActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The settings' update host offers this version, with its APK beside the JSON. */
    private void offer(int verCode) throws Exception {
        // The folder mirrors the host and path in the JSON's orientation URL, and the APK beside
        // it carries the JSON's apkname, so the download resolves to the file written here.
        File dir = new File(hosts.getRoot(), "ota.example/AppOTA");
        dir.mkdirs();
        Files.write(new File(dir, "ePaste_1.1.apk").toPath(), "APK".getBytes(StandardCharsets.UTF_8));
        // verName is "1." plus the code, so offer(2) yields 1.2, the text the dialog shows;
        // offer(1) equals the app's own code and brings no dialog.
        Files.write(new File(dir, "printer_app.json").toPath(), ("[{\"verCode\":\"" + verCode + "\",\"verName\":\"1." + verCode
                + "\",\"apkname\":\"ePaste_1.1.apk\",\"orientation\":{\"en\":\"http://ota.example/AppOTA/\"}}]")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The device side: the downloaded file is this app, version 2, signed as the installed one. */
    private File installableDownload() {
        // The same Signature goes on the installed package and on the archive, so the download
        // matches the installed app's signer.
        Signature signer = new Signature("0102");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signer};
        // The path the app is expected to download to: the external Downloads folder plus the
        // apkname from the JSON; the archive info below is registered for exactly this path.
        File apk = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), "ePaste_1.1.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        // Version 2 is above the app's own version code 1.
        archive.versionCode = 2;
        archive.signatures = new Signature[]{signer};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        return apk;
    }

    /** Waits for the install request for the downloaded file (the editor's start also asks for permissions). */
    private void awaitInstall(File apk) throws Exception {
        // A one-slot array lets the lambda store the intent it finds.
        Intent[] install = new Intent[1];
        waitUntil(10000, () -> {
            // Drains every queued started activity on each poll, since the editor's start also
            // queues permission requests; the last ACTION_VIEW seen is kept.
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    install[0] = next;
                }
            }
            return install[0] != null;
        });
        // The install request must carry the APK MIME type and point at the download's file URI.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(Uri.fromFile(apk), install[0].getData());
    }

    /** At the start the editor finds version 2 on the update host, downloads its APK and hands it to the installer. */
    @Test
    public void startOffersNewerVersionAndInstallsIt() throws Exception {
        // Serves the stub data folder, whose update JSON offers version 1.1.
        HttpServer server = proxy(new File("stubs/server-data"));
        File apk = installableDownload();
        ActivityController<MainActivity> main = startApp();
        // The start-up check runs in the background, so the test polls for up to 10 seconds until
        // the offer dialog appears.
        waitUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_is_update_the_new_version, "1.1"), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted on the main looper before the permission request is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // First use: the download waits for the storage permission.
        assertEquals(100, shadowOf(main.get()).getLastRequestedPermission().requestCode);
        // a cancelled request (no answers) is no grant: the app points to the settings
        main.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[0]);
        assertEquals(app.getString(R.string.str_permission_rationale, app.getString(R.string.str_write_storage)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The grant is set in the shadow before a granted result is delivered, so the shadow's
        // permission state and the delivered result agree.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitInstall(apk);
        // The downloaded bytes must equal the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/updates.example/AppOTA/ePaste_1.1.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        // stop(0) closes the server without waiting for open exchanges.
        main.pause().stop().destroy();
        server.stop(0);
    }

    /** The settings' check offers only a higher version code than the app's own (1), and installs that one. */
    @Test
    public void settingsCheckComparesVersions() throws Exception {
        // The empty temporary folder is served, so every fetch gets 404 until offer writes the
        // JSON.
        HttpServer server = proxy(hosts.getRoot());
        ActivityController<MainActivity> main = startApp();
        // Waiting for the start-up check's failure toast first keeps that result apart from the
        // settings checks below.
        waitUntil(10000, () -> app.getString(R.string.str_check_fail).equals(ShadowToast.getTextOfLatestToast()));
        CustomActivity settings = openSettings(main.get()).get();

        offer(1);
        // Clears the earlier toast so the next wait only matches a toast caused by this click.
        ShadowToast.reset();
        settings.findViewById(R.id.update).performClick();
        waitUntil(10000, () -> app.getString(R.string.str_already_newest_version).equals(ShadowToast.getTextOfLatestToast()));
        // Equal version codes, 1 and 1, produce only the toast and no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Rewrites the same JSON, now with code 2 and name 1.2.
        offer(2);
        settings.findViewById(R.id.update).performClick();
        waitUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_is_update_the_new_version, "1.2"), shadowOf(offer).getMessage().toString());
        File apk = installableDownload();
        // Granted before the click, so the download starts without the permission round trip of
        // the start-up test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitInstall(apk);
        main.pause().stop().destroy();
        server.stop(0);
    }

    /** A fetch that fails (404, or no server at all) shows "check failed", at the start and from the settings. */
    @Test
    public void failedFetchShowsCheckFailed() throws Exception {
        // The same empty folder is served, so each fetch returns 404.
        HttpServer server = proxy(hosts.getRoot());
        String failed = app.getString(R.string.str_check_fail);
        ActivityController<MainActivity> main = startApp();
        waitUntil(10000, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        CustomActivity settings = openSettings(main.get()).get();

        ShadowToast.reset();
        settings.findViewById(R.id.update).performClick();
        waitUntil(10000, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // With the server stopped, the next check cannot connect at all, and it must still show
        // the same toast.
        server.stop(0);
        ShadowToast.reset();
        settings.findViewById(R.id.update).performClick();
        waitUntil(10000, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // Neither kind of failure opens an offer dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.pause().stop().destroy();
    }
}
