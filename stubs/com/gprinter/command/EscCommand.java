// Stand-in for the printer maker's ESC/POS SDK class com.gprinter.command.EscCommand (no registry serves it):
// builds the public ESC/POS command bytes for exactly the members the app calls.
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {

    private static final Charset TEXT_CHARSET = Charset.forName("GB18030");
    /** Barcode and QR data. */
    private static final Charset DATA_CHARSET = Charset.forName("UTF-8");
    /** A pixel whose grey level is below this prints black. */
    private static final int THRESHOLD = 128;
    /** Lines per GS v 0 block in addRastBitImageWithMethod. */
    private static final int BAND_LINES = 255;

    public enum HRI_POSITION {
        BELOW(2);

        private final int value;

        HRI_POSITION(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ENABLE {
        OFF
    }

    public enum ROTATION {
        ROTATION_0(0);

        private final int value;

        ROTATION(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");

        private final String value;

        FONTTYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final Vector<Byte> command = new Vector<>(4096);

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(int... bytes) {
        for (int b : bytes) {
            command.add((byte) b);
        }
    }

    private void add(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    /** GS w n: module width of barcodes. */
    public void addSetBarcodeWidth(byte n) {
        add(0x1D, 0x77, n);
    }

    /** ESC d n: print the buffer and feed n lines. */
    public void addPrintAndFeedLines(byte n) {
        add(0x1B, 0x64, n);
    }

    public void addText(String text) {
        add(text.getBytes(TEXT_CHARSET));
    }

    /** GS H n */
    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(0x1D, 0x48, position.getValue());
    }

    /** GS k m n d1..dn (function B). */
    private void addBarcode(int m, String data) {
        byte[] bytes = data.getBytes(DATA_CHARSET);
        add(0x1D, 0x6B, m, bytes.length);
        add(bytes);
    }

    public void addUPCA(String content) {
        addBarcode(65, content);
    }

    public void addEAN13(String content) {
        addBarcode(67, content);
    }

    public void addEAN8(String content) {
        addBarcode(68, content);
    }

    public void addCODE39(String content) {
        addBarcode(69, content);
    }

    public void addITF(String content) {
        addBarcode(70, content);
    }

    /** content carries its code-set prefix, as genCode128 makes it. */
    public void addCODE128(String content) {
        addBarcode(73, content);
    }

    /** CODE128 data in code set B: "{B" then the text. */
    public String genCode128(String content) {
        return "{B" + content;
    }

    /** GS ( k, fn 67: module size in dots. */
    public void addSelectSizeOfModuleForQRCode(byte n) {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, n);
    }

    /** GS ( k, fn 69: error correction level, 0x30..0x33 = L, M, Q, H. */
    public void addSelectErrorCorrectionLevelForQRCode(byte n) {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, n);
    }

    /** GS ( k, fn 80: store the symbol data (UTF-8). */
    public void addStoreQRCodeData(String content) {
        byte[] bytes = content.getBytes(DATA_CHARSET);
        int len = bytes.length + 3;
        add(0x1D, 0x28, 0x6B, len & 0xFF, (len >> 8) & 0xFF, 0x31, 0x50, 0x30);
        add(bytes);
    }

    /** GS ( k, fn 81: print the stored symbol. */
    public void addPrintQRCode() {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
    }

    /** Raster image scaled to nWidth dots, GS v 0 with mode nMode (0 normal, 1 double width, 2 double height, 3 both). */
    public void addRastBitImage(Bitmap bitmap, int nWidth, int nMode) {
        boolean[][] dots = toDots(bitmap, nWidth);
        addRaster(dots, 0, dots.length, nMode);
    }

    /** Raster image scaled to nWidth dots, normal mode. */
    public void addOriginRastBitImage(Bitmap bitmap, int nWidth) {
        addRastBitImage(bitmap, nWidth, 0);
    }

    /**
     * Raster image scaled to nWidth dots, sent as GS v 0 blocks of at most 255 lines each. The callers
     * only ever pass method 2 and nothing tells what other methods would do, so it does not change the bytes.
     */
    public void addRastBitImageWithMethod(Bitmap bitmap, int nWidth, int nMode, int method) {
        boolean[][] dots = toDots(bitmap, nWidth);
        for (int y = 0; y < dots.length; y += BAND_LINES) {
            addRaster(dots, y, Math.min(BAND_LINES, dots.length - y), nMode);
        }
    }

    /** Nearest-neighbour scale to width dots (height keeps the ratio); true = black. */
    private static boolean[][] toDots(Bitmap bitmap, int width) {
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        int height = Math.max(1, Math.round((float) srcH * width / srcW));
        boolean[][] dots = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            int sy = Math.min(srcH - 1, y * srcH / height);
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(Math.min(srcW - 1, x * srcW / width), sy);
                int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                dots[y][x] = Color.alpha(pixel) >= 128 && grey < THRESHOLD;
            }
        }
        return dots;
    }

    /** GS v 0 m xL xH yL yH d1..dk for lines [top, top + lines). */
    private void addRaster(boolean[][] dots, int top, int lines, int mode) {
        int width = dots[0].length;
        int bytesPerRow = (width + 7) / 8;
        add(0x1D, 0x76, 0x30, mode, bytesPerRow & 0xFF, (bytesPerRow >> 8) & 0xFF, lines & 0xFF, (lines >> 8) & 0xFF);
        for (int y = top; y < top + lines; y++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < width && dots[y][x]) {
                        value |= 0x80 >> bit;
                    }
                }
                command.add((byte) value);
            }
        }
    }
}
