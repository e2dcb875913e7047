package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.epaste.printer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import model.PrinterParameter;
import model.UnitEntity;
import ui.view.DragTextView;
import ui.view.ScalableImageView;

/** The label editor's jobs, each from the app's start through the screens MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private ActivityController<MainActivity> controller;
    private MainActivity editor;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        editor = controller.get();
        idle();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<UnitEntity> units() {
        PrinterParameter parameter = ReflectionHelpers.getField(editor, "printerParameter");
        return parameter.getUnit();
    }

    private View lastElement() {
        return MainActivity.canvas.getChildAt(MainActivity.canvas.getChildCount() - 1);
    }

    /** Builds the activity the caller just started, checking it is the expected screen. */
    private <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).peekNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished screen's result back to the one that started it. */
    private void handBack(Activity from, Activity screen) {
        assertTrue(screen.isFinishing());
        Intent started = shadowOf(from).getNextStartedActivity();
        shadowOf(from).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void doubleTap(View view) {
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN);
            touch(view, MotionEvent.ACTION_UP);
        }
        idle();
    }

    private void option(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    @Test
    public void textFromEditTextActivityBecomesADragTextViewAndIsEditedByDoubleTap() {
        option(R.id.main_option_text_button);
        EditTextActivity edit = open(editor, EditTextActivity.class);
        edit.findViewById(R.id.font_family).performClick();
        FontFamilyActivity fonts = open(edit, FontFamilyActivity.class);
        ListView list = fonts.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        handBack(edit, fonts);
        edit.findViewById(R.id.font_bold).performClick();
        ((EditText) edit.findViewById(R.id.edit)).setText("Hello");
        edit.findViewById(R.id.sure).performClick();
        handBack(editor, edit);

        DragTextView text = (DragTextView) lastElement();
        assertEquals("Hello", text.getText().toString());
        assertEquals("Serif", text.getFontType());
        assertEquals(1, text.getFontStyle());
        UnitEntity unit = units().get(units().size() - 1);
        assertEquals("Hello", unit.getContent());
        assertEquals("Serif", unit.getFontType());
        assertEquals(1, unit.getFontStyle());

        doubleTap(text);
        AlertDialog dialog = dialog();
        EditText size = dialog.findViewById(R.id.et_textSize);
        size.setText("30");
        size.setText("51");
        assertEquals("30", size.getText().toString());
        assertEquals(editor.getString(R.string.str_text_size_prompt), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_content)).setText("World");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("World", text.getText().toString());
        assertEquals(30f, text.getTextSize() / editor.getResources().getDisplayMetrics().scaledDensity, 0.5f);
    }

    @Test
    public void ean13FromEditBarCodeActivityGetsItsCheckDigitAndIsDrawn() {
        option(R.id.main_option_code_button);
        option(R.id.bar_code);
        EditBarCodeActivity edit = open(editor, EditBarCodeActivity.class);
        edit.findViewById(R.id.type).performClick();
        BarTypeActivity types = open(edit, BarTypeActivity.class);
        ListView list = types.findViewById(R.id.list);
        list.getAdapter().getView(1, null, list).findViewById(R.id.check).performClick();
        handBack(edit, types);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.etBarcode)).setText("590123412345");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        EditText content = edit.findViewById(R.id.edit);
        content.setText("59012341234");
        edit.findViewById(R.id.sure).performClick();
        assertEquals(edit.getString(R.string.str_barcode_number_error), ShadowToast.getTextOfLatestToast());
        assertTrue(!edit.isFinishing());
        content.setText("590123412345");
        edit.findViewById(R.id.sure).performClick();
        handBack(editor, edit);

        ScalableImageView barcode = (ScalableImageView) lastElement();
        assertEquals("5901234123457", barcode.getBarcodeNumber());
        assertEquals("EAN13", barcode.getBarcodeType());
        assertNotNull(barcode.getImageBitmap());
        UnitEntity unit = units().get(units().size() - 1);
        assertEquals("5901234123457", unit.getCode());
        assertEquals("EAN13", unit.getCodeType());
    }
}
