package utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The check digits the editor's barcodes rest on (plain JVM). */
public class BarcodeUtilTest {

    @Test
    public void ean8AndUpcACheckDigitsAsTheEditorCallsThem() {
        // EAN-8: the editor pads the 7 digits with five zeros
        assertEquals("96385074", BarcodeUtil.appendEan8CheckDigit("00000" + "9638507"));
        // UPC-A: a leading 0 makes it an EAN-13, which the editor drops again
        assertEquals("0036000291452", BarcodeUtil.appendEan13CheckDigit("0" + "03600029145"));
    }
}
