/*
 * Turns a saved label template file into a still preview image. initView reads the SIGN, URL or
 * PATH, and ISTEMPLATE extras. loadData calls loadTemplate, which for an ESC file parses the
 * printer parameters, sizes the container and canvas to the label width, and hands each unit to
 * addUnitView. addUnitView places text, barcode, QR, file-image and asset-image views on the
 * AbsoluteLayout at dp-converted positions, building code bitmaps through ZXing. Once the canvas
 * is laid out, a posted task copies it into the preview ImageView. parseBarcodeFormat must run
 * before a checked barcode is drawn, because it sets the shared barcodeRegex.
 */
package ui;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dd.plist.PropertyListFormatException;

import com.epaste.printer.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import log.LogUtil;

import model.PrinterParameter;
import model.UnitEntity;

import org.xml.sax.SAXException;

import ui.view.DragTextView;
import ui.view.ScalableImageView;

import utils.BarcodeUtil;
import utils.DensityUtil;
import utils.PrinterParameterUtils;
import utils.ToastUtils;

import static com.google.zxing.BarcodeFormat.CODE_128;
import static com.google.zxing.BarcodeFormat.CODE_39;
import static com.google.zxing.BarcodeFormat.EAN_13;
import static com.google.zxing.BarcodeFormat.EAN_8;
import static com.google.zxing.BarcodeFormat.ITF;
import static com.google.zxing.BarcodeFormat.PDF_417;
import static com.google.zxing.BarcodeFormat.QR_CODE;
import static com.google.zxing.BarcodeFormat.UPC_A;

public class TemplatePreviewActivity extends BaseActivity {
    private static final String TAG = TemplatePreviewActivity.class.getSimpleName();
    private ImageView previewView;
    /**
     * Boxed value read from the "SIGN" extra with a false default; loadData unboxes it.
     */
    private Boolean signed;
    private LinearLayout container;
    private AbsoluteLayout layoutCanvas;
    /**
     * Template file path, taken from the "URL" extra or, when that is absent, from "PATH".
     */
    private String url;
    /**
     * When true, addUnitView derives text sizes in pixels from the label width instead of using
     * the unit's own font size.
     */
    private boolean isTemplate;
    /**
     * Stays null until an ESC template has been parsed; the posted capture task checks it before
     * drawing the preview.
     */
    private PrinterParameter printerParameter;
    private String printerLanguage;
    /**
     * Label width in pixels, used with labelWidth to work out whole pixels per dot when sizing
     * barcodes and QR codes.
     */
    private int labelPixelWidth;
    private int labelWidth;
    /**
     * Written by parseBarcodeFormat and read by createBarcodeBitmap, so its value belongs to the
     * most recently parsed barcode type.
     */
    private String barcodeRegex = "";

    // Encodes the number and, except for QR codes, draws it as text below the code
    private Bitmap createBarcodeBitmap(final String barcodeNumber, final BarcodeFormat barcodeFormat, int width, int height, final float degrees) {
        Bitmap bitmap;
        BitMatrix result = null;

        if (barcodeFormat == null) {
            bitmap = null;
            ToastUtils.show(this, getString(R.string.str_barcode_error));
        } else {
            // Only the fixed-length numeric formats are checked against barcodeRegex; CODE39,
            // CODE128, PDF_417 and QR go straight to the writer.
            final boolean needCheck =
                    barcodeFormat == BarcodeFormat.EAN_8 ||
                            barcodeFormat == BarcodeFormat.EAN_13 ||
                            barcodeFormat == BarcodeFormat.UPC_A ||
                            barcodeFormat == BarcodeFormat.ITF;
            // The number checked here already carries any leading zeros and check digit added by
            // createBarcodeView.
            if (needCheck && !BarcodeUtil.matches(barcodeNumber, barcodeRegex)) {
                bitmap = null;
                ToastUtils.show(this, getString(R.string.str_barcode_number_error));
            } else {
                Map<EncodeHintType, Object> hints = new HashMap<>(3);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // The error-correction hint is the QR level enum, so it is left out for PDF_417
                // and set for every other format.
                if (barcodeFormat != BarcodeFormat.PDF_417) {
                    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                }
                // A margin of one module keeps a thin white quiet zone inside the requested size.
                hints.put(EncodeHintType.MARGIN, 1);

                try {
                    MultiFormatWriter writer = new MultiFormatWriter();
                    result = writer.encode(barcodeNumber, barcodeFormat, width, height, hints);

                    // The pixel loop below indexes by width and height, so for PDF_417 they are
                    // replaced with the matrix's real size.
                    if (barcodeFormat == BarcodeFormat.PDF_417) {
                        width = result.getWidth();
                        height = result.getHeight();
                    }

                } catch (WriterException e) {
                    e.printStackTrace();
                    // A number the writer cannot encode gives no barcode rather than a white one.
                    ToastUtils.show(this, getString(R.string.str_barcode_error));
                    return null;
                }

                // Row-major ARGB buffer with set modules black and the rest white. For example,
                // with width 100 the point (3, 2) lands at index 2 * 100 + 3 = 203.
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (result != null && result.get(x, y)) {
                            pixels[y * width + x] = 0xFF000000;
                        } else {
                            pixels[y * width + x] = 0xFFFFFFFF;
                        }
                    }
                }

                // Height of the strip reserved under the code for the number. QR and PDF_417 get
                // zero, so their bitmap is exactly the code's height.
                int textSize = DensityUtil.spToPx(this, 12);
                if (barcodeFormat == QR_CODE || barcodeFormat == PDF_417) {
                    textSize = 0;
                }
                System.out.println("?????? textSize = " + textSize);

                // The extra textSize rows sit below the code pixels and take the printed number.
                bitmap = Bitmap.createBitmap(width, height + textSize, Bitmap.Config.ARGB_8888);
                if (bitmap == null) {
                    bitmap = null;
                    ToastUtils.show(this, getString(R.string.str_open_failure));
                } else {
                    Paint paint = new Paint();
                    if (barcodeFormat != QR_CODE) {
                        paint.setAntiAlias(true);
                        paint.setTextSize(textSize);
                        paint.setColor(Color.BLACK);
                        paint.setTextAlign(Paint.Align.CENTER);

                        Canvas canvas = new Canvas(bitmap);
                        // The whole bitmap, text strip included, is filled white first; setPixels
                        // then overwrites the top width-by-height area with the code.
                        canvas.drawColor(Color.WHITE);
                        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                        // Centred horizontally, with the text baseline on the bottom edge of the
                        // strip reserved by textSize.
                        canvas.drawText(barcodeNumber, bitmap.getWidth() / 2, bitmap.getHeight(), paint);
                    } else {
                        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                    }

                    // Rotation makes a new bitmap sized to the rotated bounds. At 90 degrees a 200
                    // by 100 bitmap becomes 100 by 200, which the log line below records.
                    if (degrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    Log.e(TAG, "old width = " + width + "\told height = " + height + "\tnew width = " + bitmap.getWidth() + "\tnew height = " + bitmap.getHeight());
                }
            }
        }

        return bitmap;
    }

    /**
     * The cache is rebuilt first so it reflects the canvas children as they are now rather than an
     * earlier drawing.
     */
    public Bitmap captureViewBitmap(View canvasView) {
        canvasView.destroyDrawingCache();
        canvasView.buildDrawingCache();
        Bitmap canvasBitmap = canvasView.getDrawingCache();

        // getDrawingCache can return null, for example for a view too large to cache; the canvas
        // is then drawn by hand instead.
        if (canvasBitmap == null) {
            canvasBitmap = renderViewToBitmap(canvasView);
        }

        return canvasBitmap;
    }

    /**
     * Uses the view's laid-out size. Bitmap.createBitmap rejects a zero width or height, which is
     * why loadData posts the capture until after layout.
     */
    private Bitmap renderViewToBitmap(View view) {
        int width = view.getWidth();
        int height = view.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    // Also sets the pattern that the barcode number must match
    private BarcodeFormat parseBarcodeFormat(String inputString) {
        BarcodeFormat barcodeFormat = null;
        // A null input throws from the string switch. An unmatched name returns null and leaves
        // barcodeRegex as it was, but createBarcodeBitmap stops on the null format before reading
        // it.
        switch (inputString) {
            case "CODE39":
                barcodeFormat = CODE_39;
                barcodeRegex = "";
                break;
            case "CODE128":
                barcodeFormat = CODE_128;
                barcodeRegex = "";
                break;
            case "PDF_417":
                barcodeFormat = PDF_417;
                barcodeRegex = "";
                break;
            case "EAN8":
                barcodeFormat = EAN_8;
                // EAN8 accepts seven or eight digits; the other numeric formats below set their
                // own digit counts the same way.
                barcodeRegex = "\\d{7,8}";
                break;
            case "EAN13":
                barcodeFormat = EAN_13;
                barcodeRegex = "\\d{12,13}";
                break;
            case "UPCA":
                barcodeFormat = UPC_A;
                barcodeRegex = "\\d{11}";
                break;
            case "ITF":
                barcodeFormat = ITF;
                barcodeRegex = "\\d{14}";
                break;
        }
        return barcodeFormat;
    }

    /**
     * "Default" and any unknown name both load the kt.ttf asset, creating a new Typeface on each
     * call, that is, once per text unit. A null name throws, so addUnitView substitutes "Default".
     */
    private Typeface createTypeface(String fontType) {
        Typeface font;
        switch (fontType) {
            case "Default":
                font = Typeface.createFromAsset(getAssets(), "kt.ttf");
                break;
            case "Serif":
                font = Typeface.SERIF;
                break;
            case "Sans-serif":
                font = Typeface.SANS_SERIF;
                break;
            case "Monospace":
                font = Typeface.MONOSPACE;
                break;
            default:
                font = Typeface.createFromAsset(getAssets(), "kt.ttf");
                break;
        }

        return font;
    }

    /**
     * Same as createPositionedTextView with the view's own position at 0, 0; callers place it
     * through layout params instead.
     */
    private DragTextView createTextView(String text, int textSize, int fontStyle, String fontType, int xMultiplication,
                                        int yMultiplication, float degree) {
        return createPositionedTextView(text, textSize, fontStyle, fontType, xMultiplication, yMultiplication, 0, 0, degree);
    }

    /**
     * Builds a black text view tagged "TEXT". The style is applied to the typeface and also stored
     * on the view.
     */
    private DragTextView createPositionedTextView(String text, int textSize, int fontStyle, final String fontType,
                                                  int xMultiplication, int yMultiplication, int x, int y, float degree) {
        Typeface customFont = createTypeface(fontType);
        DragTextView textView = new DragTextView(TemplatePreviewActivity.this.context);
        // The style is stored again through setFontStyle and setFontType so the view keeps the
        // values it was built from.
        textView.setTypeface(customFont, fontStyle);
        textView.setFontStyle(fontStyle);
        textView.setFontType(fontType);
        textView.setText(text);
        // The integer multipliers act as view scale factors, so 2 doubles the drawn width without
        // changing the text size.
        textView.setScaleX(xMultiplication);
        textView.setScaleY(yMultiplication);
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setX(x);
        textView.setY(y);
        Log.i(TAG, "????? " + fontType);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setTag("TEXT");
        return textView;
    }

    /**
     * Adjusts the number for the EAN and UPC formats, renders it with createBarcodeBitmap and
     * wraps the result in a ScalableImageView that keeps the final number, scale, rotation and
     * type name. Returns null when no bitmap could be made.
     */
    private ScalableImageView createBarcodeView(BarcodeFormat format, String number, int width, int height, float scaleX, float scaleY,
                                                float rotation, MainActivity.BarcodeInfo barcodeInfo, boolean isBarCode) {
        // UPC-A is handled as an EAN-13 with a leading zero: the zero is added so the EAN-13
        // check-digit helper applies, then removed again by substring(1).
        if (format == UPC_A) {
            number = "0" + number;
            number = BarcodeUtil.appendEan13CheckDigit(number);
            number = number.substring(1, number.length());
        }
        // Five zeros are prefixed before the EAN-8 helper runs, so the number stored on the view
        // is the prefixed one.
        if (format == EAN_8) {
            number = "00000" + number;
            number = BarcodeUtil.appendEan8CheckDigit(number);
        }
        if (format == EAN_13) {
            number = BarcodeUtil.appendEan13CheckDigit(number);
        }
        // The pattern check inside createBarcodeBitmap sees the number as changed above, not as
        // read from the template.
        Bitmap bitmap = createBarcodeBitmap(number, format, width, height, rotation);
        LogUtil.logDebug(TAG, "bitmap=" + bitmap);
        // A null bitmap means a format error, a number that fails the pattern or the writer, or a
        // failed allocation. In each case a toast has already been shown and nothing is added.
        if (bitmap == null) {
            return null;
        }

        // QR, PDF_417 and linear codes each pass a different kind value to the ScalableImageView
        // constructor.
        ScalableImageView barcodeView;
        if (format == BarcodeFormat.QR_CODE) {
            barcodeView = new ScalableImageView(this, 2, null);
        } else if (format == PDF_417) {
            barcodeView = new ScalableImageView(this, 3, null);
        } else {
            barcodeView = new ScalableImageView(this, 1, null);
        }
        // The stored number includes any check digit added above.
        barcodeView.setBarcodeNumber(number);
        barcodeView.setScaleX(scaleX);
        barcodeView.setScaleY(scaleY);
        barcodeView.setImageBitmap(bitmap);
        barcodeView.setDegree(rotation);
        setBarcodeTypeAndTag(format, barcodeInfo, barcodeView);
        return barcodeView;
    }

    /**
     * Writes the same type name to both the BarcodeInfo and the view. Linear formats are tagged
     * "BARCODE"; QR and PDF_417 share the "QRCODE" tag.
     */
    private void setBarcodeTypeAndTag(BarcodeFormat format, MainActivity.BarcodeInfo barcodeInfo, ScalableImageView barcodeView) {
        switch (format) {
            case CODE_39:
                barcodeInfo.barcodeType = "CODE39";
                barcodeView.setBarcodeType("CODE39");
                barcodeView.setTag("BARCODE");
                break;
            case ITF:
                barcodeInfo.barcodeType = "ITF";
                barcodeView.setBarcodeType("ITF");
                barcodeView.setTag("BARCODE");
                break;
            case EAN_8:
                barcodeInfo.barcodeType = "EAN8";
                barcodeView.setBarcodeType("EAN8");
                barcodeView.setTag("BARCODE");
                break;
            case UPC_A:
                barcodeInfo.barcodeType = "UPCA";
                barcodeView.setBarcodeType("UPCA");
                barcodeView.setTag("BARCODE");
                break;
            case EAN_13:
                barcodeInfo.barcodeType = "EAN13";
                barcodeView.setBarcodeType("EAN13");
                barcodeView.setTag("BARCODE");
                break;
            case CODE_128:
                barcodeInfo.barcodeType = "CODE128";
                barcodeView.setBarcodeType("CODE128");
                barcodeView.setTag("BARCODE");
                break;
            case QR_CODE:
                barcodeInfo.barcodeType = "QRCODE";
                barcodeView.setBarcodeType("QRCODE");
                barcodeView.setTag("QRCODE");
                break;
            case PDF_417:
                barcodeInfo.barcodeType = "PDF_417";
                barcodeView.setBarcodeType("PDF_417");
                barcodeView.setTag("QRCODE");
                break;
            // QR_CODE and PDF_417 are the only 2D formats accepted; any other format without a
            // case is rejected here.
            default:
                throw new IllegalArgumentException("barcode parameter error");
        }
    }

    @Override
    public void initView() {
        // Extras are read before loadData runs, and loadData relies on signed and url being set.
        setContentView(R.layout.activity_template_preview);
        Intent intent = getIntent();
        signed = intent.getBooleanExtra("SIGN", false);
        url = intent.getStringExtra("URL");
        isTemplate = intent.getBooleanExtra("ISTEMPLATE", false);

        // "URL" takes priority; "PATH" is only read when "URL" is missing.
        if (url == null) {
            url = intent.getStringExtra("PATH");
        }

        previewView = (ImageView) findViewById(R.id.iv_preview);
        container = (LinearLayout) findViewById(R.id.container);
        layoutCanvas = (AbsoluteLayout) findViewById(R.id.layout);
    }

    /**
     * Loads the template and then defers the preview capture until the canvas has been measured
     * and laid out.
     */
    @Override
    public void loadData() {
        // For signed items or a missing file no template is loaded and the preview stays empty.
        if (!signed && new File(url).exists()) {
            try {
                loadTemplate(url);
                // the canvas has no size before its first layout: capture it once laid out
                layoutCanvas.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only an ESC template is drawn; for other languages there is nothing to capture.
                        if (printerParameter != null) {
                            previewView.setImageBitmap(captureViewBitmap(layoutCanvas));
                        }
                    }
                });
            } catch (PropertyListFormatException | ParserConfigurationException | SAXException | ParseException | IOException e) {
                // Reached by exceptions thrown outside loadTemplate's inner try, such as those
                // from readTypeFromFile. The user sees a parse-failure toast and the preview stays
                // empty.
                e.printStackTrace();
                ToastUtils.show(this, getString(R.string.str_parsing_template_fail));
            }
        }
    }

    private void loadTemplate(String path) throws PropertyListFormatException, IOException, ParseException, ParserConfigurationException, SAXException {
        Log.d(TAG, "path = " + path);
        File file = new File(path);
        // Returns before touching the canvas or printerParameter when the path no longer exists.
        if (!file.exists()) {
            return;
        }
        // The printer language decides whether anything is drawn; it must be read before the
        // canvas is cleared and filled.
        printerLanguage = PrinterParameterUtils.readTypeFromFile(file.getPath());
        if (path != null) {
            // Clearing first means a repeated load replaces the unit views instead of stacking new
            // ones on top of the old.
            layoutCanvas.removeAllViews();
            try {
                // The comparison ignores case, so "esc" is treated the same as "ESC".
                if (printerLanguage.equalsIgnoreCase("ESC")) {
                    layoutCanvas.setBackgroundResource(R.drawable.rectangle_picture);
                    printerParameter = PrinterParameterUtils.createDefaultParameter(this);
                    printerParameter = PrinterParameterUtils.parseParameterFile(this, path);
                    // Integer.valueOf throws an unchecked NumberFormatException on a non-numeric
                    // width, which none of the catch blocks here handle. A width of "40" gives 40
                    // * 8 = 320, which is passed to dpToPx.
                    labelWidth = Integer.valueOf(printerParameter.getOptionalCommand().getSize().getWidth());
                    // label width in dots, 8 dots per unit
                    labelPixelWidth = DensityUtil.dpToPx(this, labelWidth * 8);
                    LogUtil.logDebug(TAG, "mLabelPixelWidth=" + labelPixelWidth);

                    container.getLayoutParams().width = labelPixelWidth;
                    // Both views fill the height while their width is fixed
                    // to the label.
                    container.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutCanvas.getLayoutParams().width = labelPixelWidth;
                    layoutCanvas.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    // Only ESC templates are drawn; for other languages the preview stays empty.
                    return;
                }
            } catch (IOException | ParserConfigurationException | SAXException | PropertyListFormatException | ParseException e) {
                e.printStackTrace();
            }
        }

        // Units are added in list order, and later children are drawn over earlier ones on the
        // canvas.
        List<UnitEntity> unitList = printerParameter.getUnit();
        for (UnitEntity unit : unitList) {
            addUnitView(unit);
        }
    }

    /**
     * Builds one view for a unit according to its name and adds it to layoutCanvas at the unit's x
     * and y, converted from dp to pixels. Names that match no branch are ignored.
     */
    private void addUnitView(UnitEntity unit) {
        String name = unit.getName();
        LogUtil.logDebug(TAG, "name=" + name);

        String sizeWidth = printerParameter.getOptionalCommand().getSize().getWidth();
        String sizeHeight = printerParameter.getOptionalCommand().getSize().getHeight();
        // Missing sizes default to 30 and 20. This local labelWidth shadows the field; the barcode
        // and QR sizes below use this.labelWidth set in loadTemplate.
        int labelWidth = Integer.valueOf(sizeWidth == null ? "30" : sizeWidth);
        int labelHeight = Integer.valueOf(sizeHeight == null ? "20" : sizeHeight);

        AbsoluteLayout.LayoutParams lp;
        if (name.equals("TEXT")) {
            // Unit coordinates are in dp; the pixel values become the AbsoluteLayout position at
            // the end of this branch.
            int dragX = DensityUtil.dpToPx(this.getApplicationContext(), unit.getX());
            int dragY = DensityUtil.dpToPx(this.getApplicationContext(), unit.getY());
            System.out.println("????? x = " + dragX + "\ty = " + dragY);
            // A font size of zero or less falls back to 23 sp.
            int textSize = unit.getFontSize() > 0 ? unit.getFontSize() : 23;
            if (isTemplate) {

                int xMultiplication = unit.getxMultiplication() > 0 ? unit.getxMultiplication() : 1;
                int maxTextSize = 24;
                // Integer arithmetic throughout. With labelWidth 40 and a multiplier of 1, 320 /
                // 24 = 13, plus 1 gives 14, and a dpToPx result of 640 gives a text size of 640 /
                // 14 = 45.
                textSize = DensityUtil.dpToPx(TemplatePreviewActivity.this.context, labelWidth * 8) /
                        (((labelWidth * 8) / maxTextSize / xMultiplication) + 1);
            }

            int fontStyle = unit.getFontStyle();
            String fontType = unit.getFontType() != null ?
                    unit.getFontType() : "Default";
            System.out.println("?????? fontType = " + fontType);
            // Scale values are truncated to whole numbers and zero becomes 1, so 1.5 gives 1 and
            // 0.5 gives 0 and then 1.
            int xMultiplication = (int) unit.getScaleX();
            int yMultiplication = (int) unit.getScaleY();
            xMultiplication = xMultiplication == 0 ? 1 : xMultiplication;
            yMultiplication = yMultiplication == 0 ? 1 : yMultiplication;
            float degree = unit.getDegree();

            String content = unit.getContent();
            LogUtil.logDebug(TAG, "content=" + content);
            // The view is built with the size in sp; in template mode the next step replaces it
            // with the derived pixel size.
            DragTextView textView = createTextView(content, textSize, fontStyle, fontType, xMultiplication, yMultiplication, degree);
            textView.setRotation(degree);

            if (isTemplate) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            textView.setTag("TEXT");
            // Placement comes from these layout params, because createTextView leaves the view's
            // own X and Y at 0.
            textView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dragX, dragY));
            Log.e(TAG, "???? x = " + textView.getX() + "\ty = " + textView.getY());
            layoutCanvas.addView(textView);
        } else if (name.equals("BARCODE")) {
            int dragX = DensityUtil.dpToPx(this.getApplicationContext(), unit.getX());
            int dragY = DensityUtil.dpToPx(this.getApplicationContext(), unit.getY());
            String barcodeType = unit.getCodeType();
            String barcodeNumber = unit.getCode();
            LogUtil.logDebug(TAG, "codeType = " + barcodeType);

            // The width calculation uses a fixed digit count for UPCA, EAN8 and EAN13 and the real
            // character count for every other type.
            int digitCount = barcodeNumber.length();
            if (barcodeType.equalsIgnoreCase("UPCA")) {
                digitCount = 12;
            }
            if (barcodeType.equalsIgnoreCase("EAN8")) {
                digitCount = 7;
            }
            if (barcodeType.equalsIgnoreCase("EAN13")) {
                digitCount = 12;
            }

            // width grows with the digit count, scaled by the label's pixels per dot
            int barcodeWidth = 8 * (int) (2.31 * digitCount * (labelPixelWidth / (this.labelWidth * 8)));
            int barcodeHeight = barcodeWidth / 3;
            // PDF_417 asks for a square, widened to 328 for numbers under nine characters;
            // createBarcodeBitmap then switches to the writer's actual matrix size.
            if (barcodeType.equalsIgnoreCase("PDF_417")) {
                if (barcodeNumber.length() < 9) {
                    barcodeWidth = 328;
                }
                barcodeHeight = barcodeWidth;
            }
            LogUtil.logDebug(TAG, "barcodeWidth=" + barcodeWidth + " barcodeHeight=" + barcodeHeight);

            float scaleX = unit.getScaleX();
            float scaleY = unit.getScaleY();
            LogUtil.logDebug(TAG, "scaleX=" + scaleX + " scaleY=" + scaleY);
            // A zero scale from the template is treated as 1 so the view is not collapsed.
            scaleX = (scaleX == 0.0f) ? 1 : scaleX;
            scaleY = (scaleY == 0.0f) ? 1 : scaleY;
            float degree = unit.getDegree();

            // Sets barcodeRegex for the pattern check. An unknown type gives null, which produces
            // a toast and no view.
            BarcodeFormat barcodeFormat = parseBarcodeFormat(barcodeType);
            System.out.println("?????? codeType = " + barcodeType);
            ScalableImageView barcodeView = createBarcodeView(barcodeFormat, barcodeNumber, barcodeWidth, barcodeHeight, scaleX, scaleY, degree, new MainActivity.BarcodeInfo(), true);
            LogUtil.logDebug(TAG, "barcodeView=" + barcodeView);
            // A null view means createBarcodeBitmap already showed a toast; the unit is skipped.
            if (barcodeView != null) {
                // This overrides the tag from setBarcodeTypeAndTag, so a PDF_417 placed through
                // this branch ends up tagged "BARCODE".
                barcodeView.setTag("BARCODE");
                // The cast expects the view to already carry AbsoluteLayout params; only x and y
                // are changed before it is added.
                lp = (AbsoluteLayout.LayoutParams) barcodeView.getLayoutParams();
                lp.x = dragX;
                lp.y = dragY;
                layoutCanvas.addView(barcodeView);
            }
        } else if (name.equalsIgnoreCase("QRCODE")) {
            // Unlike the other unit names, "QRCODE" is matched ignoring case.
            int dragX = DensityUtil.dpToPx(this.getApplicationContext(), unit.getX());
            int dragY = DensityUtil.dpToPx(this.getApplicationContext(), unit.getY());
            float scaleX = unit.getScaleX();
            float scaleY = unit.getScaleY();
            scaleX = (scaleX == 0.0f) ? 1 : scaleX;
            scaleY = (scaleY == 0.0f) ? 1 : scaleY;

            float degree = unit.getDegree();

            String qrCode = unit.getContent();
            System.out.println("?????? qrCode = " + qrCode);
            // A QR unit with no content adds nothing.
            if (qrCode != null) {
                int length = qrCode.length();
                // Same sizing rule as linear barcodes, using the content length. At 2 pixels per
                // dot, 20 characters give 2.31 * 20 * 2 = 92.4, truncated to 92, times 8 = 736.
                int size = 8 * (int) (2.31 * length * (labelPixelWidth / (this.labelWidth * 8)));
                // Capped at half of dpToPx(200). If that conversion returns 400, the 736 above
                // becomes 200, used for both sides.
                size = Math.min(size, (int) (DensityUtil.dpToPx(this.getApplicationContext(), 200.0F) * 0.5));

                MainActivity.BarcodeInfo barcodeInfo = new MainActivity.BarcodeInfo();
                ScalableImageView qrCodeView = createBarcodeView(QR_CODE, qrCode, size, size, scaleX, scaleY, degree, barcodeInfo, false);
                if (qrCodeView != null) {
                    qrCodeView.setTag("QRCODE");
                    lp = (AbsoluteLayout.LayoutParams) qrCodeView.getLayoutParams();
                    lp.y = dragY;
                    lp.x = dragX;
                    layoutCanvas.addView(qrCodeView);
                }
            }
        } else if (name.equals("PICTURE")) {
            // Pictures are loaded from a file path in the unit, unlike RESIMAGE, which reads from
            // the app assets.
            int dragX = DensityUtil.dpToPx(this.getApplicationContext(), unit.getX());
            int dragY = DensityUtil.dpToPx(this.getApplicationContext(), unit.getY());
            float scaleX = unit.getScaleX();
            float scaleY = unit.getScaleY();
            scaleX = (scaleX == 0.0f) ? 1 : scaleX;
            scaleY = (scaleY == 0.0f) ? 1 : scaleY;

            String path = unit.getPath();
            // decodeFile returns null for a missing or undecodable file, and the unit is then
            // skipped.
            Bitmap bmp = BitmapFactory.decodeFile(path);
            LogUtil.logDebug(TAG, "bitmap=" + bmp);
            if (bmp != null) {
                ScalableImageView imageView = new ScalableImageView(this, 6);
                imageView.setScaleX(scaleX);
                imageView.setScaleY(scaleY);
                imageView.setImageBitmap(bmp);
                imageView.setTag("PICTURE");

                lp = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
                lp.x = dragX;
                lp.y = dragY;
                layoutCanvas.addView(imageView);
            }

        } else if (name.equals("RESIMAGE")) {
            // The unit's path names an asset inside the app; a null path adds nothing.
            int dragX = DensityUtil.dpToPx(this.getApplicationContext(), unit.getX());
            int dragY = DensityUtil.dpToPx(this.getApplicationContext(), unit.getY());
            float scaleX = unit.getScaleX();
            float scaleY = unit.getScaleY();
            scaleX = (scaleX == 0.0f) ? 1 : scaleX;
            scaleY = (scaleY == 0.0f) ? 1 : scaleY;

            String path = unit.getPath();
            if (path != null) {
                ScalableImageView resImageView = new ScalableImageView(this, 5);
                resImageView.setScaleX(scaleX);
                resImageView.setScaleY(scaleY);
                resImageView.setTag("RESIMAGE");
                AssetManager assetManager = this.getAssets();
                try {
                    // A missing asset throws IOException, which is logged by the catch below, and
                    // no view is added.
                    InputStream inputStream = assetManager.open(path);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    resImageView.setImageBitmap(bitmap);

                    lp = (AbsoluteLayout.LayoutParams) resImageView.getLayoutParams();
                    lp.x = dragX;
                    lp.y = dragY;
                    layoutCanvas.addView(resImageView);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Nothing is released here; the views built by addUnitView stay as children of layoutCanvas.
     */
    @Override
    public void releaseResources() {

    }
}
