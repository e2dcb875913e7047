package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The check digits and patterns the editor's barcodes rest on (plain JVM). */
public class BarcodeUtilTest {

    @Test
    public void ean13CheckDigitIsComputedOverTheFirstTwelveDigits() {
        assertEquals("5901234123457", BarcodeUtil.appendEan13CheckDigit("590123412345"));
        assertEquals("4006381333931", BarcodeUtil.appendEan13CheckDigit("400638133393"));
        assertEquals("0000000000000", BarcodeUtil.appendEan13CheckDigit("000000000000"));
        // applied twice, or over a wrong check digit, it gives the right code
        assertEquals("5901234123457", BarcodeUtil.appendEan13CheckDigit("5901234123457"));
        assertEquals("5901234123457", BarcodeUtil.appendEan13CheckDigit("5901234123450"));
        // too short or not digits: handed back for the pattern check to refuse
        assertEquals("59012341234", BarcodeUtil.appendEan13CheckDigit("59012341234"));
        assertEquals("59012341234x", BarcodeUtil.appendEan13CheckDigit("59012341234x"));
    }

    @Test
    public void ean8AndUpcACheckDigitsAsTheEditorCallsThem() {
        // EAN-8: the editor pads the 7 digits with five zeros
        assertEquals("96385074", BarcodeUtil.appendEan8CheckDigit("00000" + "9638507"));
        assertEquals("96385074", BarcodeUtil.appendEan8CheckDigit("00000" + "96385074"));
        assertEquals("0000012", BarcodeUtil.appendEan8CheckDigit("0000012"));
        // UPC-A: a leading 0 makes it an EAN-13, which the editor drops again
        assertEquals("0036000291452", BarcodeUtil.appendEan13CheckDigit("0" + "03600029145"));
        assertEquals("0036000291452", BarcodeUtil.appendEan13CheckDigit("0" + "036000291452"));
    }

    @Test
    public void itfPaddingAndContentPatterns() {
        assertEquals("0123", BarcodeUtil.formatItf("123"));
        assertEquals("1234", BarcodeUtil.formatItf("1234"));
        assertTrue(BarcodeUtil.matches("96385074", "\\d{7,8}"));
        assertFalse(BarcodeUtil.matches("963850", "\\d{7,8}"));
        assertFalse(BarcodeUtil.matches("963850a", "\\d{7,8}"));
        assertFalse(BarcodeUtil.matches("59012341234", "\\d{12,13}"));
        // no pattern (ITF, CODE39, CODE128): anything passes
        assertTrue(BarcodeUtil.matches("0123", ""));
    }
}
