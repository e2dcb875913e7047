package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import model.OptionalCommandEntity;
import model.PrinterParameter;
import model.UnitEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plist template format, written and read back by PrinterParameterUtils (plain JVM). */
public class PrinterParameterUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ContextWrapper filesDirContext() {
        return new ContextWrapper(null) {
            @Override
            public File getFilesDir() {
                return tmp.getRoot();
            }
        };
    }

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
            + "<key>OptionalCommand</key><dict><key>Size</key><dict><key>width</key><string>%s</string></dict></dict>";

    private String parseError(String body) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), (String.format(HEAD, "8") + body + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
        try {
            PrinterParameterUtils.parseParameterFile(null, file.getPath());
            return null;
        } catch (NullPointerException e) {
            return "NPE";
        }
    }

    @Test
    public void everyUnitKindSurvivesSaveAndParse() throws Exception {
        PrinterParameter p = new PrinterParameter();
        OptionalCommandEntity command = new OptionalCommandEntity();
        OptionalCommandEntity.Size size = new OptionalCommandEntity.Size();
        size.setWidth("12");
        size.setHeight("30");
        command.setSize(size);
        OptionalCommandEntity.Copies copies = new OptionalCommandEntity.Copies();
        copies.setN("3");
        command.setCopies(copies);
        command.setEditMode(1);
        p.setOptionalCommand(command);
        p.setType("ESC");

        UnitEntity text = PrinterParameterUtils.createTextUnit("Price 9.90", 18, 0, "TSS24.BF2", 4, 5, 1, 1, 0, 3);
        text.setFontStyle(2);
        text.setFontType("Serif");
        text.setFeedlines(2);
        text.setLineSpacing(6);
        text.setDegree(90f);
        text.setScaleX(1.5f);
        text.setViewWidth(120);
        text.setUnderLine("ON");
        p.addUnit(text);
        UnitEntity barcode = PrinterParameterUtils.createBarcodeUnit("6901234567892", "EAN13", 48, 1, 2, 0, 3, 110, 7, "top", "bottom");
        barcode.setShowContent(true);
        barcode.setScaleY(2f);
        p.addUnit(barcode);
        UnitEntity qr = PrinterParameterUtils.createQrCodeUnit("http://a.example/q", 6, "L", "M", 0, 20, 30, null, null,
                ToastUtils.PrinterType.ESC);
        qr.setHeight(160);
        p.addUnit(qr);
        UnitEntity picture = PrinterParameterUtils.createPictureUnit(new File(tmp.getRoot(), "pic.png").getPath(), 9, 10);
        picture.setViewHeight(64);
        p.addUnit(picture);
        p.addUnit(PrinterParameterUtils.createResImageUnit("Icons/Mark/1.bmp", 11, 12));
        p.addUnit(PrinterParameterUtils.createLineMarkUnit("---", 40, 1, 14));
        UnitEntity graph = PrinterParameterUtils.createGraphUnit(101, 50, 20, 3, 13, 14);
        graph.setDegree(45f);
        p.addUnit(graph);

        assertTrue(PrinterParameterUtils.saveParameterToLocation(filesDirContext(), p, "TemporaryFile/all.plist", false));
        String path = new File(tmp.getRoot(), "TemporaryFile/all.plist").getPath();
        assertEquals("ESC", PrinterParameterUtils.readTypeFromFile(path));
        PrinterParameter back = PrinterParameterUtils.parseParameterFile(null, path);

        assertEquals("12", back.getOptionalCommand().getSize().getWidth());
        assertEquals("3", back.getOptionalCommand().getCopies().getN());
        assertEquals(1, back.getOptionalCommand().getEditMode());
        List<UnitEntity> u = back.getUnit();
        assertEquals(7, u.size());
        UnitEntity t = u.get(0);
        assertEquals("TEXT", t.getName());
        assertEquals("Price 9.90", t.getContent());
        assertEquals("TSS24.BF2", t.getFont());
        assertEquals(18, t.getFontSize());
        assertEquals(2, t.getFontStyle());
        assertEquals("Serif", t.getFontType());
        assertEquals(2, t.getFeedlines());
        assertEquals(6, t.getLineSpacing());
        assertEquals(3, t.getColumn());
        assertEquals(90f, t.getDegree(), 0f);
        assertEquals(1.5f, t.getScaleX(), 0f);
        assertEquals(120, t.getViewWidth());
        assertEquals("ON", t.getUnderLine());
        assertEquals(4, t.getX());
        assertEquals(5, t.getY());
        UnitEntity b = u.get(1);
        assertEquals("BARCODE", b.getName());
        assertEquals("6901234567892", b.getCode());
        assertEquals("EAN13", b.getCodeType());
        assertEquals(48, b.getHeight());
        assertEquals(1, b.getHumanReadable());
        assertEquals(3, b.getWide());
        assertEquals("top", b.getTopText());
        assertEquals("bottom", b.getBottomText());
        assertTrue(b.getShowContent());
        assertEquals(2f, b.getScaleY(), 0f);
        assertEquals(110, b.getX());
        assertEquals(7, b.getY());
        UnitEntity q = u.get(2);
        assertEquals("QRCODE", q.getName());
        assertEquals("http://a.example/q", q.getCode());
        assertNull(q.getContent());
        assertEquals(160, q.getHeight());
        assertEquals(4, q.getCellWidth()); // cellwidth is not written: reloads as 4
        assertEquals(20, q.getX());
        UnitEntity pic = u.get(3);
        assertEquals("PICTURE", pic.getName());
        assertEquals(picture.getPath(), pic.getPath());
        assertEquals(64, pic.getViewHeight());
        assertEquals(9, pic.getX());
        UnitEntity res = u.get(4);
        assertEquals("RESIMAGE", res.getName());
        assertEquals("Icons/Mark/1.bmp", res.getPath());
        assertEquals(12, res.getY());
        UnitEntity mark = u.get(5);
        assertEquals("LINEMARK", mark.getName());
        assertEquals("---", mark.getContent());
        assertEquals(40, mark.getLength());
        assertEquals(1, mark.getLinemode());
        assertEquals(14, mark.getFontSize());
        UnitEntity g = u.get(6);
        assertEquals("GRAPH", g.getName());
        assertEquals("101", g.getCode());
        assertEquals(50, g.getWide());
        assertEquals(20, g.getHeight());
        assertEquals(3, g.getLineWidth());
        assertEquals(45f, g.getDegree(), 0f);
        assertEquals(13, g.getX());

        // PDF_417 is read (name and place only) but never written: a hand-made file carries it.
        File pdf = tmp.newFile("pdf.plist");
        Files.write(pdf.toPath(), (String.format(HEAD, "20") + "<key>Type</key><string>ESC</string>"
                + "<key>editmode</key><integer>0</integer><key>Icons/Unit</key><array><dict>"
                + "<key>name</key><string>PDF_417</string><key>x</key><integer>8</integer><key>y</key><integer>9</integer>"
                + "</dict></array></dict></plist>").getBytes(StandardCharsets.UTF_8));
        PrinterParameter pdfBack = PrinterParameterUtils.parseParameterFile(null, pdf.getPath());
        assertEquals("PDF_417", pdfBack.getUnit().get(0).getName());
        assertEquals(8, pdfBack.getUnit().get(0).getX());
        assertEquals(9, pdfBack.getUnit().get(0).getY());
        // a width above 12 mm reads back as 12; no Copies node leaves copies unset
        assertEquals("12", pdfBack.getOptionalCommand().getSize().getWidth());
        assertNull(pdfBack.getOptionalCommand().getCopies());
    }

    @Test
    public void fileWithoutARequiredKeyIsRefused() throws Exception {
        String type = "<key>Type</key><string>ESC</string>";
        String edit = "<key>editmode</key><integer>0</integer>";
        String units = "<key>Icons/Unit</key><array><dict><key>name</key><string>TEXT</string>"
                + "<key>content</key><string>x</string></dict></array>";
        assertNull(parseError(type + edit + units));
        assertEquals("NPE", parseError(edit + units));
        assertEquals("NPE", parseError(type + units));
        assertEquals("NPE", parseError(type + edit));
        assertEquals("NPE", parseError(type + edit + units.replace("<key>content</key><string>x</string>", "")));
        assertEquals("NPE", parseError(type + edit + units.replace("<key>name</key><string>TEXT</string>", "")));
        // LINEMARK, BARCODE and QRCODE keys that the parser needs
        assertEquals("NPE", parseError(type + edit + "<key>Icons/Unit</key><array><dict><key>name</key><string>LINEMARK</string>"
                + "<key>content</key><string>-</string><key>length</key><integer>4</integer></dict></array>"));
        assertEquals("NPE", parseError(type + edit + "<key>Icons/Unit</key><array><dict><key>name</key><string>BARCODE</string>"
                + "<key>code</key><string>1</string><key>code-type</key><string>CODE128</string></dict></array>"));
        assertEquals("NPE", parseError(type + edit + "<key>Icons/Unit</key><array><dict><key>name</key><string>QRCODE</string>"
                + "<key>code</key><string>1</string></dict></array>"));

        // readTypeFromFile needs the Type key too
        File noType = tmp.newFile("notype.plist");
        Files.write(noType.toPath(), (String.format(HEAD, "8") + edit + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
        try {
            PrinterParameterUtils.readTypeFromFile(noType.getPath());
            fail("no Type key");
        } catch (NullPointerException expected) {
        }
        // a unit of an unknown kind makes the whole file unreadable (null)
        File unknown = tmp.newFile("unknown.plist");
        Files.write(unknown.toPath(), (String.format(HEAD, "8") + type + edit + "<key>Icons/Unit</key><array><dict>"
                + "<key>name</key><string>CIRCLE</string></dict></array></dict></plist>").getBytes(StandardCharsets.UTF_8));
        assertNull(PrinterParameterUtils.parseParameterFile(null, unknown.getPath()));
    }
}
