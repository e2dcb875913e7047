/*
 * Drives MainActivity, the label editor, under Robolectric through its option buttons, the child
 * screens they start and the dialogs they show. After each step it checks both the views on the
 * static MainActivity.canvas and the UnitEntity list read from the editor's private
 * printerParameter, which the tests expect to grow in step. Each test gets a fresh app from
 * PrintTestPrinter.startApp and tears its lifecycle down afterwards. Child screens follow a fixed
 * order: open peeks the intent the caller started and builds that screen from it, and handBack
 * later takes the same intent and feeds the finished screen's result back to the caller.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.epaste.printer.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import model.Icon;
import model.PrinterParameter;
import model.UnitEntity;
import ui.codescan.activity.CaptureActivity;
import ui.view.DragTextView;
import ui.view.LineMarkImageView;
import ui.view.ScalableImageView;

/** The label editor's jobs, each from the app's start through the screens MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Lifecycle handle for the editor; stop drives it through pause, stop and destroy after every
     * test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity editor;

    @Before
    public void start() {
        controller = PrintTestPrinter.startApp();
        editor = controller.get();
        // Runs the work the editor posted during startup so the canvas exists and is laid out
        // before a test reads it.
        idle();
    }

    @After
    public void stop() {
        // Tests that pause the editor must leave it resumed, since this chain starts with pause.
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs the main looper's tasks that are due now, without advancing the clock; steps that
        // depend on timing use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<UnitEntity> units() {
        // Private field read by reflection; its unit list is the model behind the canvas, so tests
        // compare its last entry with the last child view.
        PrinterParameter parameter = ReflectionHelpers.getField(editor, "printerParameter");
        return parameter.getUnit();
    }

    private View lastElement() {
        // Tests treat the last child as the element just added.
        return MainActivity.canvas.getChildAt(MainActivity.canvas.getChildCount() - 1);
    }

    /** Builds the activity the caller just started, checking it is the expected screen. */
    private <T extends Activity> T open(Activity from, Class<T> screen) {
        // Peeking leaves the intent queued, so a later handBack on the same caller can take it
        // with getNextStartedActivity and address the result to it.
        Intent started = shadowOf(from).peekNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Built from the started intent so the screen sees the caller's extras; setup brings it to
        // the resumed, visible state.
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished screen's result back to the one that started it. */
    private void handBack(Activity from, Activity screen) {
        // The screen must have called finish, by which point its result code and intent are set.
        assertTrue(screen.isFinishing());
        Intent started = shadowOf(from).getNextStartedActivity();
        // Delivers to the caller's onActivityResult under the request code of the intent that
        // started the screen.
        shadowOf(from).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog; the cast fails if the editor showed some other kind of
        // Dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        // Clicks BUTTON_POSITIVE or BUTTON_NEGATIVE, then lets the handler's posted work run.
        dialog.getButton(which).performClick();
        idle();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // One event at the view's local point (1, 1), with down time equal to event time.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void doubleTap(View view) {
        // Both taps are sent without advancing the clock, so they fall inside the double-tap
        // timeout.
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN);
            touch(view, MotionEvent.ACTION_UP);
        }
        idle();
    }

    private void option(int id) {
        // Looks the id up among the editor's views, then lets the click's posted work run.
        editor.findViewById(id).performClick();
        idle();
    }

    @Test
    public void textFromEditTextActivityBecomesADragTextViewAndIsEditedByDoubleTap() {
        // vertical editing, as the settings set it, offers the line count: its last choice is "no limit"
        MainActivity.orientation = 1;
        option(R.id.main_option_text_button);
        EditTextActivity edit = open(editor, EditTextActivity.class);
        ((Spinner) edit.findViewById(R.id.sp_textLines)).setSelection(3);
        idle();
        edit.findViewById(R.id.font_family).performClick();
        FontFamilyActivity fonts = open(edit, FontFamilyActivity.class);
        ListView list = fonts.findViewById(R.id.list);
        // Clicking row 2 chooses the third font in the list, which the asserts below expect to be
        // Serif.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // The font screen's result goes back to the text screen, not to the editor.
        handBack(edit, fonts);
        // Bold is recorded as font style 1 on both the view and its unit.
        edit.findViewById(R.id.font_bold).performClick();
        ((EditText) edit.findViewById(R.id.edit)).setText("Hello");
        // Confirming finishes the text screen with its content; handBack delivers it and the
        // editor adds the element.
        edit.findViewById(R.id.sure).performClick();
        handBack(editor, edit);

        DragTextView text = (DragTextView) lastElement();
        assertEquals("Hello", text.getText().toString());
        // A positive width shows the new view was laid out.
        assertTrue(text.getWidth() > 0);
        assertEquals("Serif", text.getFontType());
        assertEquals(1, text.getFontStyle());
        UnitEntity unit = units().get(units().size() - 1);
        assertEquals("Hello", unit.getContent());
        assertEquals("Serif", unit.getFontType());
        assertEquals(1, unit.getFontStyle());

        // The edit dialog opened by a double tap is prefilled from the element.
        doubleTap(text);
        AlertDialog dialog = dialog();
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.sp_list)).getSelectedItemPosition());
        EditText size = dialog.findViewById(R.id.et_textSize);
        size.setText("30");
        // The size field checks each change: 51 is refused, the field falls back to the last
        // accepted 30, and a toast shows the size prompt.
        size.setText("51");
        assertEquals("30", size.getText().toString());
        assertEquals(editor.getString(R.string.str_text_size_prompt), ShadowToast.getTextOfLatestToast());
        // 5 passes the field's own check; the lower limit is applied only when the dialog's edits
        // are applied.
        size.setText("5");
        ((EditText) dialog.findViewById(R.id.et_content)).setText("World");
        ((Spinner) dialog.findViewById(R.id.sp_list)).setSelection(3);
        // In this dialog the negative button applies the edits.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("World", text.getText().toString());
        // sizes below 7 become 7
        assertEquals(7f, text.getTextSize() / editor.getResources().getDisplayMetrics().scaledDensity, 0.5f);
    }

    @Test
    public void ean13FromEditBarCodeActivityGetsItsCheckDigitAndIsDrawn() {
        // The code option shows the code kinds; bar_code then starts the barcode screen.
        option(R.id.main_option_code_button);
        option(R.id.bar_code);
        EditBarCodeActivity edit = open(editor, EditBarCodeActivity.class);
        edit.findViewById(R.id.type).performClick();
        BarTypeActivity types = open(edit, BarTypeActivity.class);
        ListView list = types.findViewById(R.id.list);
        // Clicking the check view of row 1 selects that type, which the asserts below show is
        // EAN13.
        list.getAdapter().getView(1, null, list).findViewById(R.id.check).performClick();
        handBack(edit, types);
        // Once a type is chosen, the barcode screen asks for the number in a dialog.
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.etBarcode)).setText("590123412345");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // the dialog reopened on the shown barcode holds the number last entered
        View shown = ((ViewGroup) edit.findViewById(R.id.layout)).getChildAt(0);
        shown.performClick();
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.etBarcode)).setText("400638133393");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        shown.performClick();
        // Weights 1 and 3 alternate over 4 0 0 6 3 8 1 3 3 3 9 3, giving 20 + 3 × 23 = 89, so
        // check digit 10 − 9 = 1 completes 4006381333931.
        assertEquals("4006381333931", ((EditText) dialog().findViewById(R.id.etBarcode)).getText().toString());
        dialog().dismiss();
        EditText content = edit.findViewById(R.id.edit);
        // Eleven digits are refused with a toast, and the screen stays open.
        content.setText("59012341234");
        edit.findViewById(R.id.sure).performClick();
        assertEquals(edit.getString(R.string.str_barcode_number_error), ShadowToast.getTextOfLatestToast());
        assertTrue(!edit.isFinishing());
        content.setText("590123412345");
        edit.findViewById(R.id.sure).performClick();
        handBack(editor, edit);

        ScalableImageView barcode = (ScalableImageView) lastElement();
        // For 590123412345 the sum is 17 + 3 × 22 = 83, so check digit 7 is appended.
        assertEquals("5901234123457", barcode.getBarcodeNumber());
        assertEquals("EAN13", barcode.getBarcodeType());
        assertNotNull(barcode.getImageBitmap());
        UnitEntity unit = units().get(units().size() - 1);
        assertEquals("5901234123457", unit.getCode());
        assertEquals("EAN13", unit.getCodeType());

        // edited in the editor on this mdpi screen
        doubleTap(barcode);
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.etBarcode)).setText("400638133393");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("4006381333931", barcode.getBarcodeNumber());
        // A non-zero bitmap width shows the barcode was redrawn for the new number.
        assertTrue(barcode.getImageBitmap().getWidth() > 0);
    }

    @Test
    public void qrCodeAndPdf417GoThroughTheSameScreen() {
        option(R.id.main_option_code_button);
        option(R.id.qr_code);
        EditBarCodeActivity edit = open(editor, EditBarCodeActivity.class);
        // Confirming with empty content shows a toast and adds nothing.
        edit.findViewById(R.id.sure).performClick();
        assertEquals(edit.getString(R.string.text_is_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.edit)).setText("https://example.org/a");
        edit.findViewById(R.id.sure).performClick();
        handBack(editor, edit);
        ScalableImageView qr = (ScalableImageView) lastElement();
        assertEquals("QRCODE", qr.getBarcodeType());
        assertNotNull(qr.getImageBitmap());
        UnitEntity unit = units().get(units().size() - 1);
        // The QR unit keeps the name QRCODE and the text in content, where the PDF417 unit below
        // keeps its text in code.
        assertEquals("QRCODE", unit.getName());
        assertEquals("https://example.org/a", unit.getContent());
        // a template opened next sizes its EAN-13 as a barcode, not as the QR code just added
        controller.newIntent(new Intent().putExtra("from_modle", true)
                .putExtra("fileName", "stubs/server-data/templates.example/price_label.plist"));
        // newIntent redelivers to the running editor, which loads the template onto the canvas.
        idle();
        Bitmap ean = ((ScalableImageView) lastElement()).getImageBitmap();
        // Wider than tall: a linear barcode shape, not the square size of the QR code added
        // before.
        assertTrue(ean.getWidth() > ean.getHeight());

        option(R.id.pdf_417);
        edit = open(editor, EditBarCodeActivity.class);
        ((EditText) edit.findViewById(R.id.edit)).setText("PDF417 text");
        edit.findViewById(R.id.sure).performClick();
        handBack(editor, edit);
        ScalableImageView pdf = (ScalableImageView) lastElement();
        assertEquals("PDF_417", pdf.getBarcodeType());
        assertNotNull(pdf.getImageBitmap());
        unit = units().get(units().size() - 1);
        // Unlike the QR unit, the PDF417 text is stored in code and its type in codeType.
        assertEquals("PDF417 text", unit.getCode());
        assertEquals("PDF_417", unit.getCodeType());
    }

    /**
     * An empty string leaves the field blank, which the shape dialogs refuse.
     */
    private void fill(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Draws a 40 mm line and a 20 x 30 mm rectangle through the shape dialogs. */
    private void addLineAndRectangle() {
        option(R.id.main_option_graphics_button);
        option(R.id.line);
        AlertDialog dialog = dialog();
        fill(dialog, R.id.length, "40");
        fill(dialog, R.id.thickness, "2");
        // Shape dialogs confirm with the positive button, unlike the text and barcode edit
        // dialogs.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        option(R.id.square);
        dialog = dialog();
        fill(dialog, R.id.height, "20");
        fill(dialog, R.id.width, "30");
        fill(dialog, R.id.thickness, "2");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void shapeDialogsDrawLineRectangleCircleAndBorder() {
        addLineAndRectangle();
        // an empty field is refused
        option(R.id.circular);
        AlertDialog dialog = dialog();
        // With a blank width, confirming the circle dialog adds nothing.
        fill(dialog, R.id.width, "");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        option(R.id.line);
        dialog = dialog();
        // A blank thickness is refused as well, so only the line and rectangle remain.
        fill(dialog, R.id.thickness, "");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, MainActivity.canvas.getChildCount());
        option(R.id.circular);
        dialog = dialog();
        fill(dialog, R.id.height, "20");
        fill(dialog, R.id.width, "20");
        fill(dialog, R.id.thickness, "1");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(3, MainActivity.canvas.getChildCount());
        // Shapes get codes in the order they were added: line, rectangle, circle.
        String[] codes = {"100", "101", "102"};
        for (int i = 0; i < 3; i++) {
            assertEquals("GRAPH", MainActivity.canvas.getChildAt(i).getTag());
            assertNotNull(((ScalableImageView) MainActivity.canvas.getChildAt(i)).getImageBitmap());
            assertEquals("GRAPH", units().get(i).getName());
            assertEquals(codes[i], units().get(i).getCode());
        }
        // The rectangle's unit keeps the dialog's width 30 as wide and its height 20.
        assertEquals(30, units().get(1).getWide());
        assertEquals(20, units().get(1).getHeight());

        // The excel option opens the border dialog, whose result becomes the canvas background
        // drawable.
        option(R.id.main_option_excel_button);
        dialog = dialog();
        fill(dialog, R.id.et1, "3");
        fill(dialog, R.id.et2, "5");
        fill(dialog, R.id.et3, "4");
        fill(dialog, R.id.et4, "2");
        // The second field sets the corner radius, and the third and fourth set the dash width and
        // gap; the first is not checked here.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        GradientDrawable border = (GradientDrawable) MainActivity.canvas.getBackground();
        assertEquals(5f, border.getCornerRadius(), 0f);
        assertEquals(4f, shadowOf(border).getStrokeDashWidth(), 0f);
        assertEquals(2f, shadowOf(border).getStrokeDashGap(), 0f);
    }

    @Test
    public void builtInIconFromImageActivityIsDrawnAndReplacedByDoubleTap() {
        option(R.id.main_option_graphics_button);
        option(R.id.builtinpictures);
        ImageActivity images = open(editor, ImageActivity.class);
        int[] folders = {R.id.character, R.id.unit, R.id.electrical, R.id.warn, R.id.indication, R.id.arrows,
                R.id.life, R.id.other};
        Set<String> seen = new HashSet<>();
        RecyclerView list = images.findViewById(R.id.rv_icons);
        for (int folder : folders) {
            images.findViewById(folder).performClick();
            idle();
            assertTrue(list.getAdapter().getItemCount() > 0);
            // Icon list read by reflection after each folder button.
            List<Icon> icons = ReflectionHelpers.getField(images, "icons");
            // Stripping the file name leaves the folder, so eight distinct folders mean every
            // button loads its own.
            seen.add(icons.get(0).getPath().replaceAll("/[^/]*$", ""));
        }
        assertEquals(8, seen.size());
        // The list now shows the last folder, other, whose first icon lies under Icons/Mark/; the
        // click sets the screen's result with that path as imageId.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        String path = shadowOf(images).getResultIntent().getStringExtra("imageId");
        assertTrue(path.startsWith("Icons/Mark/"));
        handBack(editor, images);

        ScalableImageView icon = (ScalableImageView) lastElement();
        // Built-in icons are tagged RESIMAGE and keep the asset path on both the view and its
        // unit.
        assertEquals("RESIMAGE", icon.getTag());
        assertEquals(path, icon.getPath());
        assertNotNull(icon.getImageBitmap());
        assertEquals(path, units().get(units().size() - 1).getPath());

        // The double tap opens a picker dialog whose first icon lies under Icons/Abbreviation/;
        // picking it replaces the element's path.
        doubleTap(icon);
        RecyclerView picker = dialog().findViewById(R.id.rv_icons);
        picker.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(icon.getPath().startsWith("Icons/Abbreviation/"));
    }

    @Test
    public void pictureFromGalleryIsCroppedAndDrawn() throws Exception {
        // With storage permission granted, the image option starts the picker at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        option(R.id.main_option_image_button);
        // Taken off the queue so that the next started intent read below is the crop request.
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // The source picture is 40 × 30, a different size from the cropped one, so the two can be
        // told apart.
        writePng(photo, 40, 30);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();

        // For the picked picture, the editor requests a crop of that URI and names an output file
        // in EXTRA_OUTPUT.
        Intent crop = shadowOf(editor).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(photo), crop.getData());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 20 × 10 picture where the crop would have saved it.
        writePng(new File(output.getPath()), 20, 10);
        // With a null result intent, the editor must read the cropped picture from the output
        // file.
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, null);
        idle();

        ScalableImageView picture = (ScalableImageView) lastElement();
        assertEquals("PICTURE", picture.getTag());
        // A width of 20 shows the cropped file was drawn, not the 40-pixel original.
        assertEquals(20, picture.getImageBitmap().getWidth());
        UnitEntity unit = units().get(units().size() - 1);
        assertEquals("PICTURE", unit.getName());
        assertEquals(output.getPath(), unit.getPath());
    }

    private static void writePng(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value, so the file is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void lineMarkDialogAddsALineMark() {
        // This option opens the line mark dialog; confirming its defaults gives length 20, font
        // size 50 and the str_kaishi text.
        option(R.id.main_option_undo_button);
        AlertDialog dialog = dialog();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        LineMarkImageView mark = (LineMarkImageView) lastElement();
        assertEquals("LINEMARK", mark.getTag());
        assertEquals(20, mark.getLength());
        UnitEntity unit = units().get(units().size() - 1);
        assertEquals("LINEMARK", unit.getName());
        assertEquals(editor.getString(R.string.str_kaishi), unit.getContent());
        assertEquals(20, unit.getLength());
        assertEquals(50, unit.getFontSize());
    }

    /**
     * Runs on an xxhdpi screen, unlike the other tests.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void scannedQrCodeFromCaptureActivityBecomesAnElement() throws Exception {
        // Camera permission plus one back camera at index 0 give the capture screen a camera to
        // open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        option(R.id.main_option_scan_button);
        CaptureActivity capture = open(editor, CaptureActivity.class);
        SurfaceView surface = capture.findViewById(R.id.sv_capture);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks, so they are invoked by hand; the screen's
        // camera, read next, is set up here.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A square code as tall as the preview, placed in the leftmost columns of the frame.
        BitMatrix code = new QRCodeWriter().encode("SCAN-42", BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 layout: a width × height luminance plane followed by a half-size chroma plane,
        // which stays zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules get luminance 0 and everything else 255; with a 640 × 480 preview,
                // the code fills columns 0 to 479 and columns 480 to 639 stay white.
                frame[y * size.width + x] = x < size.height && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Hands the frame to the preview callback the screen registered.
        shadowOf(camera).invokePreviewCallback(frame);
        // The screen finishes once it holds a decoded result, which handBack then delivers.
        PrintTestPrinter.waitUntil(5000, capture::isFinishing);
        handBack(editor, capture);

        ScalableImageView qr = (ScalableImageView) lastElement();
        assertEquals("QRCODE", qr.getBarcodeType());
        assertEquals("SCAN-42", qr.getBarcodeNumber());
        UnitEntity unit = units().get(units().size() - 1);
        assertEquals("QRCODE", unit.getName());
        assertEquals("SCAN-42", unit.getContent());

        // a UPC-A scan after an EAN-8 was typed is checked against the UPC-A pattern
        option(R.id.main_option_code_button);
        option(R.id.bar_code);
        EditBarCodeActivity edit = open(editor, EditBarCodeActivity.class);
        ((EditText) edit.findViewById(R.id.edit)).setText("9638507");
        edit.findViewById(R.id.sure).performClick();
        handBack(editor, edit);
        assertEquals("EAN8", ((ScalableImageView) lastElement()).getBarcodeType());
        option(R.id.main_option_scan_button);
        // The scan result is delivered straight to the editor without building the capture screen;
        // the format travels as its BarcodeFormat ordinal under "type".
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result", "03600029145").putExtra("type", BarcodeFormat.UPC_A.ordinal()));
        idle();
        ScalableImageView upc = (ScalableImageView) lastElement();
        // Eleven digits with the UPC-A ordinal give a UPCA element, despite the EAN-8 typed
        // before.
        assertEquals("UPCA", upc.getBarcodeType());
        assertNotNull(upc.getImageBitmap());
        // a scanned format the editor has no type for is refused
        int count = MainActivity.canvas.getChildCount();
        option(R.id.main_option_scan_button);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result", "DM-1").putExtra("type", BarcodeFormat.DATA_MATRIX.ordinal()));
        idle();
        assertEquals(count, MainActivity.canvas.getChildCount());
    }

    @Test
    public void printerStateReceiverIsRegisteredOnlyWhileTheEditorIsShown() {
        // Read by reflection so registrations can be matched by identity.
        BroadcastReceiver receiver = ReflectionHelpers.getField(editor, "printerStateReceiver");
        // After two pause and resume cycles there is still one registration, so each pause undoes
        // the previous resume's registration.
        controller.pause().resume().pause().resume();
        assertEquals(1, registrations(receiver));
        controller.pause();
        assertEquals(0, registrations(receiver));
        // Leaves the editor resumed for the teardown, which starts by pausing it.
        controller.resume();
    }

    private static long registrations(BroadcastReceiver receiver) {
        // Counts the registered wrappers that hold this exact receiver instance.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == receiver).count();
    }

    @Test
    public void sizeMonitorReadsTheElementsOnTheUiThread() throws Exception {
        // A thread-safe set, since getX and getY may be called from any thread.
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        // A plain view that records the thread behind every position read.
        MainActivity.canvas.addView(new View(editor) {
            @Override
            public float getX() {
                readers.add(Thread.currentThread());
                return super.getX();
            }

            @Override
            public float getY() {
                readers.add(Thread.currentThread());
                return super.getY();
            }
        });
        // Waits until the editor has read a position at least once.
        PrintTestPrinter.waitUntil(3000, () -> !readers.isEmpty());
        // Only the test's own thread, on which Robolectric runs the main looper, may have read.
        assertEquals(Collections.singleton(Thread.currentThread()), readers);
    }

    @Test
    public void arrangeSelectDragScaleRotateCentreDeleteAndClear() {
        addLineAndRectangle();
        ScalableImageView line = (ScalableImageView) MainActivity.canvas.getChildAt(0);
        ScalableImageView box = (ScalableImageView) MainActivity.canvas.getChildAt(1);
        // The rectangle, added last, starts selected.
        assertTrue(box.getIsSetBackgroundresource());

        // select the line by touching it; drag it after the hold
        touch(line, MotionEvent.ACTION_DOWN);
        assertTrue(line.getIsSetBackgroundresource());
        assertTrue(!box.getIsSetBackgroundresource());
        // Advancing 200 ms passes the hold delay, so the following move drags the line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        float x = line.getX();
        // From (1, 1) to (31, 1) in view coordinates, a move of 30 pixels to the right.
        touchAt(line, MotionEvent.ACTION_MOVE, 31, 1);
        touchAt(line, MotionEvent.ACTION_UP, 31, 1);
        idle();
        assertEquals(x + 30, line.getX(), 1f);

        option(R.id.main_option_scale_button);
        // Scaling acts on the selected line: 1 becomes 1.05, and scale_de then brings it to 0.94.
        option(R.id.scale_plus);
        assertEquals(1.05f, line.getScaleX(), 0.001f);
        option(R.id.scale_de);
        assertEquals(0.94f, line.getScaleX(), 0.001f);

        option(R.id.main_option_rotation_button);
        // Rotation turns only the selected line's unit, at index 0, by 90 degrees.
        assertEquals(90f, units().get(0).getDegree(), 0f);
        assertEquals(0f, units().get(1).getDegree(), 0f);

        option(R.id.main_option_aligin_button);
        option(R.id.horizontal_center);
        option(R.id.vertical_center);
        idle();
        // The line's centre lies within 2 pixels of the canvas centre on each axis.
        assertEquals(MainActivity.canvas.getWidth() / 2f, line.getX() + line.getWidth() / 2f, 2f);
        assertEquals(MainActivity.canvas.getHeight() / 2f, line.getY() + line.getHeight() / 2f, 2f);

        // Deleting the selected line removes both its view and its unit, leaving the rectangle,
        // code 101, at index 0 in each.
        option(R.id.main_option_delete_button);
        assertEquals(1, MainActivity.canvas.getChildCount());
        assertEquals(box, MainActivity.canvas.getChildAt(0));
        assertEquals(1, units().size());
        assertEquals("101", units().get(0).getCode());

        option(R.id.main_option_recovery_button);
        // Recovery asks for confirmation first; confirming clears every element and unit.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, MainActivity.canvas.getChildCount());
        assertEquals(0, units().size());
    }

    private static void touchAt(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the view, so x and y are in the view's own frame.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void previewShowsTheLabelAsOneBitmapAndBackReturnsToEditing() {
        // A line mark is added first so the label is not empty.
        option(R.id.main_option_undo_button);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Preview draws the canvas into one bitmap the size of the canvas.
        editor.findViewById(R.id.preview).performClick();
        idle();
        ImageView preview = (ImageView) ReflectionHelpers.getField(editor, "preImageView");
        assertTrue(preview.isShown());
        Bitmap label = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(MainActivity.canvas.getWidth(), label.getWidth());
        assertEquals(MainActivity.canvas.getHeight(), label.getHeight());
        // INVISIBLE, unlike GONE, keeps the canvas laid out at its size.
        assertEquals(View.INVISIBLE, MainActivity.canvas.getVisibility());
        // Back shows the canvas again and hides the preview.
        editor.findViewById(R.id.preview_back).performClick();
        assertEquals(View.VISIBLE, MainActivity.canvas.getVisibility());
        assertTrue(!preview.isShown());
    }

    @Test
    public void aQuickTapLeavesTheNextPressATapNotADrag() {
        addLineAndRectangle();
        PrintTestPrinter.addText(editor, "PRICE 42");
        // Checked for the line, the first child, and for the text just added, the last.
        for (View element : new View[] {MainActivity.canvas.getChildAt(0), lastElement()}) {
            touch(element, MotionEvent.ACTION_DOWN);
            touch(element, MotionEvent.ACTION_UP);
            // A quick tap first, then 300 ms on the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            float x = element.getX();
            // This press moves at once, with no clock time for the hold, so the element must stay
            // exactly where it was.
            touch(element, MotionEvent.ACTION_DOWN);
            touchAt(element, MotionEvent.ACTION_MOVE, 31, 1);
            touchAt(element, MotionEvent.ACTION_UP, 31, 1);
            idle();
            assertEquals(x, element.getX(), 0f);
        }
    }
}
