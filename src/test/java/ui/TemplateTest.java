/*
 * Covers the template workflow from end to end, using a fresh external-storage folder and a local
 * HTTP server that acts as the JVM's proxy. Each test starts from freshStorage and writes template
 * files with sample or plist. It then drives the editor, TemplateActivity, TemplatePreviewActivity
 * or ModelActivity, and checks files on disk, adapter rows, canvas children or bytes written to
 * the printer. A test that serves files stores its server in the server field, so stopServer can
 * stop it and clear the proxy properties afterwards. Remote listings and downloads finish off the
 * main thread, so their checks go through waitUntil, which keeps the main looper running while it
 * polls.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrintTestPrinter.addText;
import static ui.PrintTestPrinter.proxy;
import static ui.PrintTestPrinter.startApp;
import static ui.PrintTestPrinter.waitUntil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.epaste.printer.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import model.Template;
import model.UnitEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import utils.PrinterParameterUtils;
import utils.StoragePaths;

/**
 * Templates: save, read (local tab), keep the work (Temporary.plist, VIEW intent), remote templates (add tab),
 * and the entry points TemplatePreviewActivity (PATH) and ModelActivity (type, fileName).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi") // a phone screen: the editor sizes barcodes in whole pixels per dot
public class TemplateTest {

    /**
     * The app's folder as StoragePaths names it; its parent serves as the external storage root in
     * every test.
     */
    static final File APP_DIR = new File(StoragePaths.APP_DIR);

    /** Fresh external storage where StoragePaths points, with the storage permission held. */
    static void freshStorage() {
        // Points external storage at the parent folder, empties it and recreates it, so files from
        // earlier tests never show up in lists. Granting the permission lets screens that check it
        // read and write there.
        ShadowEnvironment.setExternalStorageDirectory(APP_DIR.getParentFile().toPath());
        HistoryActivity.deleteRecursively(APP_DIR.getParentFile());
        APP_DIR.getParentFile().mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Copies one template from the server's data folder into dir under the same name, replacing
     * any file already there.
     */
    static File sample(String name, File dir) throws Exception {
        dir.mkdirs();
        File to = new File(dir, name);
        Files.copy(new File("stubs/server-data/templates.example", name).toPath(), to.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    /** A template file of this printer language with these units (plist dicts). */
    static File plist(File file, String type, String units) throws Exception {
        // Writes a plist with width 12 and edit mode 0. type sets the printer language, and units
        // is spliced in as raw dicts, so an empty string gives a template with no units.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>OptionalCommand</key>"
                + "<dict><key>Size</key><dict><key>width</key><string>12</string></dict></dict><key>Type</key><string>" + type
                + "</string><key>editmode</key><integer>0</integer><key>Icons/Unit</key><array>" + units + "</array></dict></plist>")
                .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Opens the save/read menu and picks an item; in the tests below, 0 is save and 1 is read.
     */
    private static void saveReadItem(MainActivity editor, int item) {
        editor.findViewById(R.id.main_option_save_read_button).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills in the save dialog's name and presses the positive button; what follows depends on the
     * name and on whether the file already exists.
     */
    private static void saveAs(MainActivity editor, String name) {
        saveReadItem(editor, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) ask.findViewById(R.id.til_input_save_name)).getEditText().setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static String path(ListView list, int row) {
        // Rows of the add tab are maps, and key_path holds the entry shown, such as a file name, a
        // folder or "..".
        return ((Map<String, String>) list.getAdapter().getItem(row)).get("key_path");
    }

    private static Intent entry(String activity) {
        // An explicit intent by class name; the assertion fails unless the manifest declares that
        // activity.
        Intent intent = new Intent().setClassName("com.epaste.printer", activity);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    @Before
    public void setUp() {
        // Every test starts from empty storage with the permission held; tests that need it deny
        // the permission again.
        freshStorage();
    }

    @Test
    public void saveWritesPlistAndPngAndAsksBeforeOverwriting() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity editor = controller.get();
        addText(editor, "Hello");

        // An empty name is refused with a toast.
        saveAs(editor, "");
        assertEquals(editor.getString(R.string.str_save_file_name_cannot_empty), ShadowToast.getTextOfLatestToast());
        // A name with a slash creates neither a subfolder nor a file inside one.
        saveAs(editor, "a/b");
        assertFalse(new File(APP_DIR, "a").exists());
        assertFalse(new File(APP_DIR, "a/b.plist").exists());

        saveAs(editor, "shop");
        File plist = new File(APP_DIR, "shop.plist");
        assertTrue(plist.isFile());
        // A saved template is a plist plus a non-empty png preview beside it.
        assertTrue(new File(APP_DIR, "shop.png").length() > 0);
        assertEquals("Hello", PrinterParameterUtils.parseParameterFile(editor, plist.getPath()).getUnit().get(0).getContent());

        addText(editor, "World");
        // Saving under an existing name asks first: the file on disk still holds one unit until
        // the overwrite is confirmed, and two after that.
        saveAs(editor, "shop");
        AlertDialog overwrite = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.str_file_cover), shadowOf(overwrite).getMessage().toString());
        assertEquals(1, PrinterParameterUtils.parseParameterFile(editor, plist.getPath()).getUnit().size());
        overwrite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // labelled "sure"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, PrinterParameterUtils.parseParameterFile(editor, plist.getPath()).getUnit().size());
        controller.pause().stop().destroy();
    }

    @Test
    public void readListsTemplatesOpensDeletesAndShares() throws Exception {
        // One template with its png in the app folder and another in a second folder under the
        // storage root; the local tab lists both.
        File price = sample("price_label.plist", APP_DIR);
        new File(APP_DIR, "price_label.png").createNewFile();
        sample("asset_tag.plist", new File(APP_DIR.getParentFile(), "tencent/QQfile_recv"));
        ActivityController<MainActivity> controller = startApp();
        MainActivity editor = controller.get();

        saveReadItem(editor, 1);
        Intent open = shadowOf(editor).getNextStartedActivity();
        ActivityController<TemplateActivity> list = Robolectric.buildActivity(TemplateActivity.class, open).setup();
        TemplateActivity templates = list.get();
        ListView local = templates.findViewById(R.id.loacl_list);
        assertEquals(2, local.getAdapter().getCount());
        // The list order is not fixed, so the test finds the price_label row first and expects the
        // other row to be asset_tag.
        int row = "price_label".equals(((Template) local.getAdapter().getItem(0)).getName()) ? 0 : 1;
        assertEquals("asset_tag", ((Template) local.getAdapter().getItem(1 - row)).getName());

        // Tapping a row sends the editor an intent that loads that template; its text and barcode
        // units become the canvas children, in that order.
        local.performItemClick(null, row, row);
        Intent back = shadowOf(templates).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back); // singleTask: the running editor gets it
        assertEquals(2, MainActivity.canvas.getChildCount());
        assertEquals("TEXT", MainActivity.canvas.getChildAt(0).getTag());
        assertEquals("BARCODE", MainActivity.canvas.getChildAt(1).getTag());

        // In the long-press menu, item 1 shares the plist file as a stream and item 0 deletes it
        // after a confirmation.
        local.getOnItemLongClickListener().onItemLongClick(local, null, row, row);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent share = shadowOf(templates).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(price), share.getParcelableExtra(Intent.EXTRA_STREAM));

        local.getOnItemLongClickListener().onItemLongClick(local, null, row, row);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting removes both the plist and its png and drops the row from the list.
        assertFalse(price.exists());
        assertFalse(new File(APP_DIR, "price_label.png").exists());
        assertEquals(1, local.getAdapter().getCount());
        list.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void backSavesTheWorkForTheNextStartAndViewIntentsOpenPlists() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity editor = controller.get();
        addText(editor, "Keep me");
        // Back asks whether to keep the work; the save button keeps it and closes the editor.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        assertTrue(editor.isFinishing());
        controller.pause().stop().destroy();

        // A new start restores the kept work: one text unit with its content.
        controller = startApp();
        assertEquals(1, MainActivity.canvas.getChildCount());
        assertEquals("Keep me", ((ui.view.DragTextView) MainActivity.canvas.getChildAt(0)).getContent());
        controller.pause().stop().destroy();

        // A plist in another folder; the manifest routes a VIEW intent for it to the editor, which
        // loads its two units.
        File received = sample("price_label.plist", new File(APP_DIR.getParentFile(), "Download"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(received));
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        assertEquals(2, MainActivity.canvas.getChildCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void addTabBrowsesTheServerAndDownloadsATemplate() throws Exception {
        // The whole data folder is served, so the top listing holds the sample templates and their
        // image folder.
        serve(new File("stubs/server-data"));
        addTab();
    }

    /** The template screen's add tab, its list filled with the server's top folder. */
    private static ListView openAddTab(TemplateActivity templates, int rows) throws Exception {
        // Clicking the add tab starts the listing; the wait keeps the main looper running until
        // the expected number of rows is there.
        ListView add = templates.findViewById(R.id.add_list);
        templates.findViewById(R.id.add).performClick();
        waitUntil(10000, () -> add.getAdapter().getCount() == rows);
        return add;
    }

    /** Taps a row and waits for its listing or download to end. */
    private static void tap(TemplateActivity templates, ListView list, int row) throws Exception {
        // Rows are tapped by position; the swipe indicator turning off marks the end of the
        // listing or download the tap started.
        list.performItemClick(null, row, row);
        waitUntil(10000, () -> !((android.support.v4.widget.SwipeRefreshLayout) templates.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    /** A refresh lists the folder shown, also two levels down; ".." at the top after a failed listing stays there. */
    @Test
    public void addTabRefreshListsTheShownFolder() throws Exception {
        // A temporary data folder holding templates.example/a/b/price_label.plist and
        // templates.example/b/asset_tag.plist, so the top lists a and b.
        File hosts = serve(Files.createTempDirectory("hosts").toFile());
        sample("price_label.plist", new File(hosts, "templates.example/a/b"));
        sample("asset_tag.plist", new File(hosts, "templates.example/b"));
        TemplateActivity templates = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        ListView add = openAddTab(templates, 2);
        // Row 0 at the top is a; inside a, row 0 is ".." and row 1 is b, so two taps open a/b.
        tap(templates, add, 0);
        tap(templates, add, 1);
        assertEquals("price_label.plist", path(add, 1));
        // A file added on the server shows up only after the shown folder is refreshed, giving
        // three rows with price_label last.
        sample("asset_tag.plist", new File(hosts, "templates.example/a/b"));
        templates.onRefresh();
        waitUntil(10000, () -> add.getAdapter().getCount() == 3);
        assertEquals("price_label.plist", path(add, 2));

        // the folder goes away on the server: ".." to it fails, and ".." again lists the top
        HistoryActivity.deleteRecursively(new File(hosts, "templates.example/a"));
        // The ".." toward the deleted folder fails with a toast; the second ".." lists the top,
        // where b is now the only folder.
        tap(templates, add, 0);
        assertEquals(templates.getString(R.string.str_date_fail), ShadowToast.getTextOfLatestToast());
        tap(templates, add, 0);
        assertEquals("b", path(add, 0));
    }

    /** A downloaded ESC template that cannot be read is reported, not saved with the one before. */
    @Test
    public void addTabDoesNotSaveABrokenTemplate() throws Exception {
        File hosts = serve(Files.createTempDirectory("hosts").toFile());
        // The top listing puts broken.plist at row 0 and price_label.plist at row 1; the broken
        // file is a plist with nothing but a Type key.
        sample("price_label.plist", new File(hosts, "templates.example"));
        Files.write(new File(hosts, "templates.example/broken.plist").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<plist version=\"1.0\"><dict><key>Type</key><string>ESC</string></dict></plist>").getBytes(StandardCharsets.UTF_8));
        TemplateActivity templates = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        ListView add = openAddTab(templates, 2);
        // The good download comes first, so the failure that follows has a success and a saved
        // template before it that it must not reuse.
        tap(templates, add, 1);
        assertEquals(templates.getString(R.string.str_save_success), ShadowToast.getTextOfLatestToast());
        tap(templates, add, 0);
        assertEquals(templates.getString(R.string.str_save_failure), ShadowToast.getTextOfLatestToast());
        // The failed download leaves no file under its name in the app folder.
        assertFalse(new File(APP_DIR, "broken.plist").exists());
    }

    /**
     * Set by serve and read by stopServer; stays null in tests that serve nothing.
     */
    private HttpServer server;

    /** The stand-in server serves this data folder and is the HTTP proxy until the test ends. */
    private File serve(File hosts) throws Exception {
        server = proxy(hosts);
        return hosts;
    }

    /**
     * Runs after every test. It clears the proxy so later HTTP calls do not go through it, and
     * stops the server at once if one was started.
     */
    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    /** Storage refused, then granted on the settings screen the app points to: back from there the list loads. */
    @Test
    public void listLoadsAfterGrantingStorageInTheSettings() throws Exception {
        sample("price_label.plist", APP_DIR);
        Application app = RuntimeEnvironment.getApplication();
        // The permission is denied before the screen opens; the denied result is then fed to the
        // screen's handler, whose dialog leads to the app's settings page.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TemplateActivity templates = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        templates.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(templates).getNextStartedActivityForResult();
        while (!android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.intent.getAction())) {
            settings = shadowOf(templates).getNextStartedActivityForResult(); // the permission request comes first
        }
        // The permission is granted while the user is away; coming back with a cancelled result is
        // enough for the screen to load the local list, here the one sample.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(templates).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView local = templates.findViewById(R.id.loacl_list);
        assertNotNull(local.getAdapter());
        assertEquals(1, local.getAdapter().getCount());
    }

    private void addTab() throws Exception {
        ActivityController<MainActivity> editor = startApp();
        // The template button opens TemplateActivity, which is built from the recorded intent as a
        // real start would be.
        editor.get().findViewById(R.id.template).performClick();
        ActivityController<TemplateActivity> controller =
                Robolectric.buildActivity(TemplateActivity.class, shadowOf(editor.get()).getNextStartedActivity()).setup();
        TemplateActivity templates = controller.get();
        final ListView add = templates.findViewById(R.id.add_list);

        templates.findViewById(R.id.add).performClick();
        // At the top of the served data are two sample templates and the template_image folder, in
        // that order.
        waitUntil(10000, () -> add.getAdapter().getCount() == 3);
        assertEquals("asset_tag.plist", path(add, 0));
        assertEquals("price_label.plist", path(add, 1));
        assertEquals("template_image", path(add, 2));

        // Opening the folder lists only ".."; tapping it returns to the three-row top.
        add.performItemClick(null, 2, 2);
        waitUntil(10000, () -> add.getAdapter().getCount() == 1);
        assertEquals("..", path(add, 0));
        add.performItemClick(null, 0, 0);
        waitUntil(10000, () -> add.getAdapter().getCount() == 3);

        final File saved = new File(APP_DIR, "price_label.plist");
        final File thumbnail = new File(APP_DIR, "price_label.png");
        // Downloading saves the plist and its png thumbnail in the app folder and keeps a copy in
        // the cache folder; the saved plist holds two units.
        add.performItemClick(null, 1, 1);
        waitUntil(10000, () -> saved.isFile() && thumbnail.length() > 0);
        assertEquals(templates.getString(R.string.str_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, PrinterParameterUtils.parseParameterFile(templates, saved.getPath()).getUnit().size());
        assertTrue(new File(templates.getCacheDir(), "price_label.plist").isFile());
        controller.pause().stop().destroy();
        editor.pause().stop().destroy();
    }

    @Test
    public void previewRendersTheTemplateFile() throws Exception {
        // PATH names the file to preview; the price_label sample gives two views on the layout and
        // a preview image with a width.
        File template = sample("price_label.plist", APP_DIR);
        ActivityController<TemplatePreviewActivity> controller = Robolectric.buildActivity(TemplatePreviewActivity.class,
                entry("ui.TemplatePreviewActivity").putExtra("PATH", template.getPath())).setup();
        TemplatePreviewActivity preview = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewGroup) preview.findViewById(R.id.layout)).getChildCount());
        Bitmap image = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.iv_preview)).getDrawable()).getBitmap();
        assertTrue(image.getWidth() > 0);
        controller.pause().stop().destroy();

        // a Serif text is drawn serif; a template of another printer language opens an empty preview
        controller = Robolectric.buildActivity(TemplatePreviewActivity.class, entry("ui.TemplatePreviewActivity").putExtra("PATH", plist(
                new File(APP_DIR, "serif.plist"), "ESC", "<dict><key>name</key><string>TEXT</string><key>content</key><string>Tea</string>"
                        + "<key>fontType</key><string>Serif</string></dict>").getPath())).setup();
        // A text unit with fontType Serif is drawn with Typeface.SERIF.
        assertEquals(Typeface.SERIF, ((TextView) ((ViewGroup) controller.get().findViewById(R.id.layout)).getChildAt(0)).getTypeface());
        controller.pause().stop().destroy();
        // A TSC template opens with an empty layout.
        controller = Robolectric.buildActivity(TemplatePreviewActivity.class, entry("ui.TemplatePreviewActivity").putExtra("PATH",
                plist(new File(APP_DIR, "tsc.plist"), "TSC", "").getPath())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.layout)).getChildCount());
        controller.pause().stop().destroy();

        // a PATH to a missing file opens an empty preview
        controller = Robolectric.buildActivity(TemplatePreviewActivity.class,
                entry("ui.TemplatePreviewActivity").putExtra("PATH", new File(APP_DIR, "gone.plist").getPath())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A missing file still opens the screen, with no preview image.
        assertNull(((ImageView) controller.get().findViewById(R.id.iv_preview)).getDrawable());
        controller.pause().stop().destroy();
    }

    /** Printing a receipt skips a picture with no path or no file and prints the units after it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing file decodes to no bitmap
    public void receiptPrintSkipsUnusablePictures() throws Exception {
        // The fake printer is built and connected before the screen opens, so printing goes to its
        // socket.
        PrintTestPrinter printer = new PrintTestPrinter();
        PrintTestPrinter.connect();
        // Two unusable pictures, one with an empty path and one naming a missing file, come before
        // a text unit.
        File template = plist(new File(APP_DIR, "pictures.plist"), "ESC", "<dict><key>name</key><string>PICTURE</string><key>path</key>"
                + "<string></string></dict><dict><key>name</key><string>PICTURE</string><key>path</key><string>gone.png</string></dict>"
                + "<dict><key>name</key><string>TEXT</string><key>content</key><string>Tea</string></dict>");
        ActivityController<ModelActivity> controller = Robolectric.buildActivity(ModelActivity.class,
                entry("ui.ModelActivity").putExtra("type", "ESC").putExtra("fileName", template.getPath())).setup();
        controller.get().findViewById(R.id.btn_print).performClick();
        // ISO-8859-1 maps each byte to one char, so the ASCII text can be found in the raw bytes
        // whatever commands surround it.
        assertTrue(new String(printer.written(), StandardCharsets.ISO_8859_1).contains("Tea"));
        controller.pause().stop().destroy();
        printer.off();
    }

    @Test
    public void receiptShowsTheUnitsAndSavesThemUnderANewName() throws Exception {
        // A receipt template with a text, an EAN13 barcode, a QR code and a picture.
        APP_DIR.mkdirs();
        File template = new File(APP_DIR, "receipt.plist");
        Files.write(template.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>OptionalCommand</key><dict><key>Size</key><dict><key>width</key><string>12</string></dict>"
                + "</dict>"
                + "<key>Type</key><string>ESC</string><key>editmode</key><integer>0</integer><key>Icons/Unit</key><array>"
                + "<dict><key>name</key><string>TEXT</string><key>content</key><string>Coffee</string></dict>"
                + "<dict><key>name</key><string>BARCODE</string><key>code</key><string>6901234567892</string>"
                + "<key>code-type</key><string>EAN13</string><key>human-readable</key><integer>1</integer>"
                + "<key>wide</key><integer>2</integer><key>height</key><integer>48</integer>"
                + "<key>x</key><integer>0</integer><key>y</key><integer>0</integer></dict>"
                + "<dict><key>name</key><string>QRCODE</string><key>code</key><string>http://shop.example/1</string>"
                + "<key>height</key><integer>96</integer></dict>"
                + "<dict><key>name</key><string>PICTURE</string><key>path</key><string>logo.png</string></dict>"
                + "</array></dict></plist>").getBytes(StandardCharsets.UTF_8));
        // The sample image is placed under Template in the app's files folder under the picture's
        // name, logo.png.
        File logo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Template/logo.png");
        logo.getParentFile().mkdirs();
        Files.copy(new File("stubs/server-data/templates.example/template_image/price_label.png").toPath(), logo.toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        ActivityController<ModelActivity> controller = Robolectric.buildActivity(ModelActivity.class,
                entry("ui.ModelActivity").putExtra("type", "ESC").putExtra("fileName", template.getPath())).setup();
        ModelActivity model = controller.get();
        // Each unit becomes a view in the receipt container, tagged with its unit name.
        ViewGroup units = model.findViewById(R.id.ll_receipt_container);
        EditText text = (EditText) units.findViewWithTag("TEXT");
        assertEquals("Coffee", text.getText().toString());
        assertEquals("6901234567892", ((TextView) units.findViewWithTag("BARCODE").findViewById(R.id.tv_barcode_num)).getText().toString());
        assertNotNull(((ImageView) units.findViewWithTag("QRCODE").findViewById(R.id.iv_barcode)).getDrawable());
        assertNotNull(((ImageView) units.findViewWithTag("PICTURE")).getDrawable());

        // The edited text is saved under a new name into Template below the app folder, and the
        // saved plist starts with it.
        text.setText("Tea");
        model.findViewById(R.id.btn_save).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) ask.findViewById(R.id.til_input_save_name)).getEditText().setText("mine");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tea", PrinterParameterUtils.parseParameterFile(model,
                new File(APP_DIR, "Template/mine.plist").getPath()).getUnit().get(0).getContent());
        controller.pause().stop().destroy();

        // a downloaded template: fileName in the cache folder, remote = its server folder
        sample("price_label.plist", RuntimeEnvironment.getApplication().getCacheDir());
        controller = Robolectric.buildActivity(ModelActivity.class, entry("ui.ModelActivity").putExtra("type", "ESC")
                .putExtra("fileName", "price_label.plist").putExtra("remote", "/")).setup();
        units = controller.get().findViewById(R.id.ll_receipt_container);
        // Price 9.90 is the text unit of the price_label sample.
        assertEquals("Price 9.90", ((EditText) units.findViewWithTag("TEXT")).getText().toString());
        controller.pause().stop().destroy();
    }

    /**
     * One BARCODE unit with the given type and code, human readable, with width 2 and height 48,
     * placed at the origin.
     */
    private static String barcode(String type, String code) {
        return "<dict><key>name</key><string>BARCODE</string><key>code</key><string>" + code + "</string>"
                + "<key>code-type</key><string>" + type + "</string><key>human-readable</key><integer>1</integer>"
                + "<key>wide</key><integer>2</integer><key>height</key><integer>48</integer>"
                + "<key>x</key><integer>0</integer><key>y</key><integer>0</integer></dict>";
    }

    private static String code(View unit) {
        return ((TextView) unit.findViewById(R.id.tv_barcode_num)).getText().toString();
    }

    /**
     * Tapping the barcode image opens the code dialog; the new code is typed and confirmed, and
     * the looper is idled so the view updates.
     */
    private static void editCode(View unit, String code) {
        unit.findViewById(R.id.iv_barcode).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) ask.findViewById(R.id.til_input_barcode_num)).getEditText().setText(code);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each code is checked by its own type when edited and an edited QR code is saved; an unknown type ends the receipt. */
    @Test
    public void receiptEditsEachCodeByItsOwnTypeAndSavesTheQrCode() throws Exception {
        // The units in order are EAN8, EAN13, ITF, a QR code, and then a PDF417 barcode, a type
        // the receipt does not show.
        File template = plist(new File(APP_DIR, "codes.plist"), "ESC", barcode("EAN8", "1234567") + barcode("EAN13", "6901234567892")
                + barcode("ITF", "1234567890") + "<dict><key>name</key><string>QRCODE</string><key>code</key>"
                + "<string>http://shop.example/1</string><key>height</key><integer>96</integer></dict>" + barcode("PDF417", "1"));
        ActivityController<ModelActivity> controller = Robolectric.buildActivity(ModelActivity.class,
                entry("ui.ModelActivity").putExtra("type", "ESC").putExtra("fileName", template.getPath())).setup();
        ModelActivity model = controller.get();
        ViewGroup units = model.findViewById(R.id.ll_receipt_container);
        assertEquals(7, units.getChildCount()); // three barcodes, each with its feed lines, and the QR code
        // EAN8 takes seven digits and adds a check digit: 7×3 + 6 + 5×3 + 4 + 3×3 + 2 + 1×3 = 60,
        // so the check digit is 0 and the code becomes 76543210.
        editCode(units.getChildAt(0), "7654321");
        assertEquals("76543210", code(units.getChildAt(0)));
        editCode(units.getChildAt(4), "12345"); // ITF takes digits in pairs
        // The five digits are refused, so the code stays as loaded.
        assertEquals("1234567890", code(units.getChildAt(4)));
        // The QR code's new text is saved and read back as the fourth unit of the saved plist.
        editCode(units.getChildAt(6), "http://shop.example/2");

        model.findViewById(R.id.btn_save).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) ask.findViewById(R.id.til_input_save_name)).getEditText().setText("codes2");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<UnitEntity> saved = PrinterParameterUtils.parseParameterFile(model,
                new File(APP_DIR, "Template/codes2.plist").getPath()).getUnit();
        assertEquals("76543210", saved.get(0).getCode());
        assertEquals("http://shop.example/2", saved.get(3).getCode());
        controller.pause().stop().destroy();
    }

    /** Leaving a downloaded receipt before its pictures arrive cancels every picture download. */
    @Test
    public void leavingADownloadedReceiptCancelsItsPictureDownloads() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) { // a server that never answers; stopServer clears the proxy
            // accept gives up after ten seconds if the screen never connects.
            silent.setSoTimeout(10000);
            // The proxy now points at the silent socket, so the screen's picture requests connect
            // there.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            String picture = "<dict><key>name</key><string>PICTURE</string><key>path</key><string>template_image/%s</string></dict>";
            plist(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures.plist"), "ESC",
                    String.format(picture, "price_label.png") + String.format(picture, "asset_tag.png"));
            // remote marks this as a downloaded receipt, so its two pictures are requested over
            // HTTP, which the accept below confirms.
            ActivityController<ModelActivity> controller = Robolectric.buildActivity(ModelActivity.class, entry("ui.ModelActivity")
                    .putExtra("type", "ESC").putExtra("fileName", "pictures.plist").putExtra("remote", "/")).setup();
            // Waits for the first picture request and holds that connection open without
            // answering.
            Socket first = silent.accept();
            // The screen is destroyed while the first download is still waiting.
            controller.pause().stop().destroy();
            first.close(); // the first download fails now, after its activity is gone
        }
        // For one second the main looper runs any work the failing downloads post; the test fails
        // if that work throws once the screen is gone.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
