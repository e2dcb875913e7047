package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.widget.ListView;

import com.epaste.printer.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import utils.PrinterParameterUtils;
import utils.StoragePaths;

/** Templates on the editor: save, read (local tab), keep the work (Temporary.plist, VIEW intent). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi") // a phone screen: the editor sizes barcodes by whole pixels per printer dot
public class TemplateTest {

    static final File APP_DIR = new File(StoragePaths.APP_DIR);

    /** Fresh external storage where StoragePaths points, with the storage permission held. */
    static void freshStorage() {
        ShadowEnvironment.setExternalStorageDirectory(APP_DIR.getParentFile().toPath());
        HistoryActivity.deleteRecursively(APP_DIR.getParentFile());
        APP_DIR.getParentFile().mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static ActivityController<MainActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static File sample(String name, File dir) throws Exception {
        dir.mkdirs();
        File to = new File(dir, name);
        Files.copy(new File("stubs/server-data/templates.example", name).toPath(), to.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    /** The text button, then EditTextActivity's answer handed back. */
    static void addText(MainActivity editor, String text) {
        editor.findViewById(R.id.main_option_text_button).performClick();
        Intent asked = shadowOf(editor).getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("text", text).putExtra("size", 15).putExtra("type", "Default"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void saveReadItem(MainActivity editor, int item) {
        editor.findViewById(R.id.main_option_save_read_button).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void saveAs(MainActivity editor, String name) {
        saveReadItem(editor, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) ask.findViewById(R.id.til_input_save_name)).getEditText().setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        freshStorage();
    }

    @Test
    public void saveWritesPlistAndPngAndAsksBeforeOverwriting() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity editor = controller.get();
        addText(editor, "Hello");

        saveAs(editor, "");
        assertEquals(editor.getString(R.string.str_save_file_name_cannot_empty), ShadowToast.getTextOfLatestToast());
        saveAs(editor, "a/b");
        assertFalse(new File(APP_DIR, "a").exists());
        assertFalse(new File(APP_DIR, "a/b.plist").exists());

        saveAs(editor, "shop");
        File plist = new File(APP_DIR, "shop.plist");
        assertTrue(plist.isFile());
        assertTrue(new File(APP_DIR, "shop.png").length() > 0);
        assertEquals("Hello", PrinterParameterUtils.parseParameterFile(editor, plist.getPath()).getUnit().get(0).getContent());

        addText(editor, "World");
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
        int row = "price_label".equals(((Template) local.getAdapter().getItem(0)).getName()) ? 0 : 1;
        assertEquals("asset_tag", ((Template) local.getAdapter().getItem(1 - row)).getName());

        local.performItemClick(null, row, row);
        Intent back = shadowOf(templates).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back); // singleTask: the running editor gets it
        assertEquals(2, MainActivity.canvas.getChildCount());
        assertEquals("TEXT", MainActivity.canvas.getChildAt(0).getTag());
        assertEquals("BARCODE", MainActivity.canvas.getChildAt(1).getTag());

        local.getOnItemLongClickListener().onItemLongClick(local, null, row, row);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent share = shadowOf(templates).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(price), share.getParcelableExtra(Intent.EXTRA_STREAM));

        local.getOnItemLongClickListener().onItemLongClick(local, null, row, row);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        assertTrue(editor.isFinishing());
        controller.pause().stop().destroy();

        controller = startApp();
        assertEquals(1, MainActivity.canvas.getChildCount());
        assertEquals("Keep me", ((ui.view.DragTextView) MainActivity.canvas.getChildAt(0)).getContent());
        controller.pause().stop().destroy();

        File received = sample("price_label.plist", new File(APP_DIR.getParentFile(), "Download"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(received));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        assertEquals(2, MainActivity.canvas.getChildCount());
        assertNotNull(controller.get());
        controller.pause().stop().destroy();
    }
}
