package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.epaste.printer.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import model.UnitEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import utils.PrinterParameterUtils;

/** The entry points reached by an Intent: TemplatePreviewActivity (PATH) and ModelActivity (type, fileName). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class TemplateEntryTest {

    private Application app;

    @Before
    public void setUp() {
        TemplateTest.freshStorage();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent entry(String activity) {
        Intent intent = new Intent().setClassName(app.getPackageName(), activity);
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    @Test
    public void previewRendersTheTemplateFile() throws Exception {
        File template = TemplateTest.sample("price_label.plist", TemplateTest.APP_DIR);
        ActivityController<TemplatePreviewActivity> controller = Robolectric.buildActivity(TemplatePreviewActivity.class,
                entry("ui.TemplatePreviewActivity").putExtra("PATH", template.getPath())).setup();
        TemplatePreviewActivity preview = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((android.view.ViewGroup) preview.findViewById(R.id.layout)).getChildCount());
        Bitmap image = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.iv_preview)).getDrawable()).getBitmap();
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void receiptShowsTheUnitsAndSavesThemUnderANewName() throws Exception {
        TemplateTest.APP_DIR.mkdirs();
        File template = new File(TemplateTest.APP_DIR, "receipt.plist");
        Files.write(template.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>OptionalCommand</key><dict><key>Size</key><dict><key>width</key><string>12</string></dict>"
                + "<key>Copies</key><dict><key>n</key><string>1</string></dict></dict>"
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
        File logo = new File(app.getFilesDir(), "Template/logo.png");
        logo.getParentFile().mkdirs();
        Files.copy(new File("stubs/server-data/templates.example/template_image/price_label.png").toPath(), logo.toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        ActivityController<ModelActivity> controller = Robolectric.buildActivity(ModelActivity.class,
                entry("ui.ModelActivity").putExtra("type", "ESC").putExtra("fileName", template.getPath())).setup();
        ModelActivity model = controller.get();
        LinearLayout units = model.findViewById(R.id.ll_receipt_container);
        EditText text = (EditText) units.findViewWithTag("TEXT");
        assertEquals("Coffee", text.getText().toString());
        assertEquals("6901234567892", ((TextView) units.findViewWithTag("BARCODE").findViewById(R.id.tv_barcode_num)).getText().toString());
        assertNotNull(((ImageView) units.findViewWithTag("BARCODE").findViewById(R.id.iv_barcode)).getDrawable());
        assertNotNull(((ImageView) units.findViewWithTag("QRCODE").findViewById(R.id.iv_barcode)).getDrawable());
        assertNotNull(((ImageView) units.findViewWithTag("PICTURE")).getDrawable());

        text.setText("Tea");
        model.findViewById(R.id.btn_save).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) ask.findViewById(R.id.til_input_save_name)).getEditText().setText("mine");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UnitEntity saved = PrinterParameterUtils.parseParameterFile(model,
                new File(TemplateTest.APP_DIR, "Template/mine.plist").getPath()).getUnit().get(0);
        assertEquals("Tea", saved.getContent());
        controller.pause().stop().destroy();

        // a downloaded template: fileName in the cache folder, remote = its server folder
        TemplateTest.sample("price_label.plist", app.getCacheDir());
        controller = Robolectric.buildActivity(ModelActivity.class, entry("ui.ModelActivity").putExtra("type", "ESC")
                .putExtra("fileName", "price_label.plist").putExtra("remote", "/")).setup();
        units = controller.get().findViewById(R.id.ll_receipt_container);
        assertEquals("Price 9.90", ((EditText) units.findViewWithTag("TEXT")).getText().toString());
        controller.pause().stop().destroy();
    }
}
