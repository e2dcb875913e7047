package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ui.PrintTestPrinter.waitUntil;

import android.content.Intent;

import com.epaste.printer.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import utils.PrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class PrintReceiptTest {

    /** ModelActivity, opened on a local ESC template, sends its ESC/POS commands to the printer for each copy. */
    @Test
    public void receiptTemplatePrintsOnThePrinter() throws Exception {
        final PrintTestPrinter printer = new PrintTestPrinter();
        new PrinterConnection.Builder().setMacAddress(PrintTestPrinter.ADDRESS).build().connect();
        // The sample price label (a TEXT and an EAN-13 unit), asking for two copies.
        String plist = new String(Files.readAllBytes(new File("stubs/server-data/templates.example/price_label.plist").toPath()),
                StandardCharsets.UTF_8).replace("<key>n</key>\n\t\t\t<string>1</string>", "<key>n</key>\n\t\t\t<string>2</string>");
        assertTrue(plist.contains("<string>2</string>"));
        File template = new File(RuntimeEnvironment.getApplication().getFilesDir(), "price_label.plist");
        Files.write(template.toPath(), plist.getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModelActivity.class)
                .putExtra("type", "ESC").putExtra("fileName", template.getPath());
        ActivityController<ModelActivity> model = Robolectric.buildActivity(ModelActivity.class, intent).setup();
        model.get().findViewById(R.id.btn_print).performClick();
        waitUntil(3000, () -> new String(printer.written(), StandardCharsets.ISO_8859_1).split("\u001b@", -1).length == 3);

        String sent = new String(printer.written(), StandardCharsets.ISO_8859_1);
        int half = sent.length() / 2;
        assertEquals(sent.substring(0, half), sent.substring(half));
        String copy = sent.substring(0, half);
        // ESC @, GS w 1; the text; HRI below (GS H 2) and the EAN-13 (GS k); ESC d 7 at the end.
        assertTrue(copy.startsWith("\u001b@\u001dw\u0001"));
        assertTrue(copy.contains("Price 9.90"));
        assertTrue(copy.contains("\u001dH\u0002"));
        assertTrue(copy.contains("\u001dk"));
        assertTrue(copy.contains("690123456789"));
        assertTrue(copy.endsWith("\u001bd\u0007"));
        model.pause().stop().destroy();
        printer.off();
    }
}
