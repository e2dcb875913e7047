package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import utils.App;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    /** The update JSON the proxy answers for ota.example (the settings' check); null answers 404. */
    private volatile String otaJson;

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper until done, at most ten seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    private ActivityController<MainActivity> startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private ActivityController<CustomActivity> openSettings(MainActivity main) {
        main.findViewById(R.id.custom).performClick();
        return Robolectric.buildActivity(CustomActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private MockWebServer proxy() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String json = otaJson;
                if (request.getRequestLine().contains("//ota.example/AppOTA/ePaste_1.1.apk")) {
                    return new MockResponse().setBody("APK");
                }
                if (!request.getRequestLine().contains("//ota.example/AppOTA/printer_app.json") || json == null) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setBody(json);
            }
        });
        server.start();
        proxyTo(server.getPort());
        return server;
    }

    private static String update(int verCode) {
        return "[{\"verCode\":\"" + verCode + "\",\"verName\":\"1." + verCode + "\",\"apkname\":\"ePaste_1.1.apk\","
                + "\"orientation\":{\"en\":\"http://ota.example/AppOTA/\"}}]";
    }

    /** The device side: the downloaded file is this app, version 2, signed as the installed one. */
    private File installableDownload() {
        Signature signer = new Signature("0102");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signer};
        File apk = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), "ePaste_1.1.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = 2;
        archive.signatures = new Signature[]{signer};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        return apk;
    }

    /** Waits for the install request for the downloaded file (the editor's start also asks for permissions). */
    private void awaitInstall(File apk) throws InterruptedException {
        Intent[] install = new Intent[1];
        await(() -> {
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    install[0] = next;
                }
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(Uri.fromFile(apk), install[0].getData());
    }

    /** At the start the editor finds version 2 on the update host, downloads its APK and hands it to the installer. */
    @Test
    public void startOffersNewerVersionAndInstallsIt() throws Exception {
        HttpServer server = StubServer.start(0, new File("stubs/server-data"));
        proxyTo(server.getAddress().getPort());
        File apk = installableDownload();
        ActivityController<MainActivity> main = startApp();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_is_update_the_new_version, "1.1"), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // First use: the download waits for the storage permission.
        assertEquals(100, shadowOf(main.get()).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitInstall(apk);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/updates.example/AppOTA/ePaste_1.1.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        main.pause().stop().destroy();
        server.stop(0);
    }

    /** The settings' check offers only a higher version code than the app's own (1), and installs that one. */
    @Test
    public void settingsCheckComparesVersions() throws Exception {
        MockWebServer server = proxy();
        ActivityController<MainActivity> main = startApp();
        await(() -> app.getString(R.string.str_check_fail).equals(ShadowToast.getTextOfLatestToast()));
        CustomActivity settings = openSettings(main.get()).get();

        for (int verCode : new int[]{1, 0}) {
            otaJson = update(verCode);
            ShadowToast.reset();
            settings.findViewById(R.id.update).performClick();
            await(() -> app.getString(R.string.str_already_newest_version).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        otaJson = update(2);
        settings.findViewById(R.id.update).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_is_update_the_new_version, "1.2"), shadowOf(offer).getMessage().toString());
        File apk = installableDownload();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitInstall(apk);
        main.pause().stop().destroy();
        server.shutdown();
    }

    /** A fetch that fails (404, or no server at all) shows "check failed", at the start and from the settings. */
    @Test
    public void failedFetchShowsCheckFailed() throws Exception {
        MockWebServer server = proxy();
        String failed = app.getString(R.string.str_check_fail);
        ActivityController<MainActivity> main = startApp();
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        CustomActivity settings = openSettings(main.get()).get();

        ShadowToast.reset();
        settings.findViewById(R.id.update).performClick();
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        server.shutdown();
        ShadowToast.reset();
        settings.findViewById(R.id.update).performClick();
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.pause().stop().destroy();
    }
}
