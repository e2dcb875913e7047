/*
 * Checks the plist template format of PrinterParameterUtils. A template with text, barcode, QR,
 * picture, resource-image, line and graph units is saved into a temporary files folder, read back
 * and compared unit by unit. Hand-written plist files then test what the parser accepts, clamps or
 * refuses. A ContextWrapper that supplies only getFilesDir directs saving there, while parsing is
 * called with a null context.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import model.OptionalCommandEntity;
import model.PrinterParameter;
import model.UnitEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plist template format, written and read back by PrinterParameterUtils (plain JVM). */
public class PrinterParameterUtilsTest {

    /**
     * A fresh folder per test; the save target and every hand-written file live here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only getFilesDir is overridden; the base context is null, so any other Context call on this
     * wrapper would throw.
     */
    private ContextWrapper filesDirContext() {
        return new ContextWrapper(null) {
            @Override
            public File getFilesDir() {
                return tmp.getRoot();
            }
        };
    }

    /** A plist file: OptionalCommand with this Size width, then body. */
    private String file(String width, String body) throws Exception {
        // Each call writes a new, uniquely named file, so one test can build several; width is
        // passed as the string the plist stores.
        File file = tmp.newFile();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>OptionalCommand</key><dict><key>Size</key><dict><key>width</key><string>" + width
                + "</string></dict></dict>" + body + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Returns null when parsing completes and "NPE" when it throws NullPointerException; any other
     * exception fails the test.
     */
    private String parseError(String body) throws Exception {
        try {
            PrinterParameterUtils.parseParameterFile(null, file("8", body));
            return null;
        } catch (NullPointerException e) {
            return "NPE";
        }
    }

    /** The fields the file carries. */
    private static String show(UnitEntity u) {
        // Joining the fields into one string makes a mismatch show every field side by side in the
        // assertion message; cell width is left out and checked on its own.
        return u.getName() + " " + u.getContent() + " " + u.getCode() + " " + u.getCodeType() + " " + u.getPath() + " "
                + u.getX() + "," + u.getY() + " " + u.getHeight() + " " + u.getWide() + " " + u.getHumanReadable() + " "
                + u.getTopText() + " " + u.getBottomText() + " " + u.getShowContent() + " " + u.getFont() + " "
                + u.getFontType() + " " + u.getFontSize() + " " + u.getFeedlines() + " " + u.getColumn() + " "
                + u.getLength() + " " + u.getLinemode() + " " + u.getLineWidth() + " " + u.getDegree() + " "
                + u.getScaleY() + " " + u.getViewHeight();
    }

    @Test
    public void everyUnitKindSurvivesSaveAndParse() throws Exception {
        PrinterParameter p = new PrinterParameter();
        OptionalCommandEntity command = new OptionalCommandEntity();
        OptionalCommandEntity.Size size = new OptionalCommandEntity.Size();
        size.setWidth("12");
        command.setSize(size);
        OptionalCommandEntity.Copies copies = new OptionalCommandEntity.Copies();
        copies.setN("3");
        command.setCopies(copies);
        command.setEditMode(1);
        p.setOptionalCommand(command);
        p.setType("ESC");
        // Text, barcode and QR units come from the factory methods, then further fields are set so
        // the round trip covers them too.
        UnitEntity text = PrinterParameterUtils.createTextUnit("Price 9.90", 18, 0, "TSS24.BF2", 4, 5, 1, 1, 0, 3);
        text.setFontType("Serif");
        text.setFeedlines(2);
        text.setDegree(90f);
        p.addUnit(text);
        UnitEntity barcode = PrinterParameterUtils.createBarcodeUnit("6901234567892", "EAN13", 48, 1, 2, 0, 3, 110, 7, "top", null);
        barcode.setShowContent(true);
        barcode.setScaleY(2f);
        p.addUnit(barcode);
        UnitEntity qr = PrinterParameterUtils.createQrCodeUnit("http://a.example/q", 6, "L", "M", 0, 20, 30, null, null,
                ToastUtils.PrinterType.ESC);
        qr.setHeight(160);
        p.addUnit(qr);
        // Both pictures need real files, since saving renames each picture after the template and
        // the test then checks that the files exist.
        UnitEntity picture = PrinterParameterUtils.createPictureUnit(tmp.newFile("pic.png").getPath(), 9, 10);
        picture.setViewHeight(64);
        p.addUnit(picture);
        p.addUnit(PrinterParameterUtils.createPictureUnit(tmp.newFile("pic2.png").getPath(), 1, 2));
        p.addUnit(PrinterParameterUtils.createResImageUnit("Icons/Mark/1.bmp", 11, 12));
        p.addUnit(PrinterParameterUtils.createLineMarkUnit("---", 40, 1, 14));
        p.addUnit(PrinterParameterUtils.createGraphUnit(101, 50, 20, 3, 13, 14));

        // The saved file is found at the files folder plus this relative path.
        assertTrue(PrinterParameterUtils.saveParameterToLocation(filesDirContext(), p, "TemporaryFile/all.plist", false));
        String path = new File(tmp.getRoot(), "TemporaryFile/all.plist").getPath();
        assertEquals("ESC", PrinterParameterUtils.readTypeFromFile(path));
        PrinterParameter back = PrinterParameterUtils.parseParameterFile(null, path);
        assertEquals("12", back.getOptionalCommand().getSize().getWidth());
        assertEquals("3", back.getOptionalCommand().getCopies().getN());
        assertEquals(1, back.getOptionalCommand().getEditMode());
        // Eight units went in, in this order, and must come back in the same order.
        assertEquals(8, back.getUnit().size());
        for (int i = 0; i < 8; i++) {
            assertEquals(show(p.getUnit().get(i)), show(back.getUnit().get(i)));
        }
        // Index 2 is the QR unit, created with 6 as its second argument.
        assertEquals(6, back.getUnit().get(2).getCellWidth());
        // each picture is renamed after the template, and the file keeps the path it is saved with
        assertEquals(new File(tmp.getRoot(), "all_3.png").getPath(), back.getUnit().get(3).getPath());
        // Both saved pictures, at indexes 3 and 4, must exist at their new paths.
        assertTrue(new File(back.getUnit().get(3).getPath()).exists() && new File(back.getUnit().get(4).getPath()).exists());

        // PDF_417 is read (name and place only) but never written: a hand-made file carries it.
        String pdf = file("20", "<key>Type</key><string>ESC</string><key>editmode</key><integer>0</integer>"
                + "<key>Icons/Unit</key><array><dict><key>name</key><string>PDF_417</string>"
                + "<key>x</key><integer>8</integer><key>y</key><integer>9</integer></dict></array>");
        PrinterParameter pdfBack = PrinterParameterUtils.parseParameterFile(null, pdf);
        UnitEntity p417 = pdfBack.getUnit().get(0);
        assertEquals("PDF_417 8 9", p417.getName() + " " + p417.getX() + " " + p417.getY());
        // a width above 12 mm reads back as 12; no Copies node leaves copies unset
        assertEquals("12", pdfBack.getOptionalCommand().getSize().getWidth());
        assertNull(pdfBack.getOptionalCommand().getCopies());
    }

    @Test
    public void fileWithoutARequiredKeyIsRefused() throws Exception {
        // Type, editmode and a unit list make up the body that parses without error.
        String type = "<key>Type</key><string>ESC</string>";
        String edit = "<key>editmode</key><integer>0</integer>";
        String units = "<key>Icons/Unit</key><array><dict><key>name</key><string>TEXT</string>"
                + "<key>content</key><string>x</string></dict></array>";
        assertNull(parseError(type + edit + units));
        // Dropping Type makes the parser throw NullPointerException instead of returning null.
        assertEquals("NPE", parseError(edit + units));
        // a unit of an unknown kind makes the whole file unreadable (null)
        assertNull(PrinterParameterUtils.parseParameterFile(null, file("8", type + edit
                + "<key>Icons/Unit</key><array><dict><key>name</key><string>CIRCLE</string></dict></array>")));
    }
}
