package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.epaste.printer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ui.view.ScalableImageView;

/** The limits and refusals the editor's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    private static EditBarCodeActivity barcodeScreen(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditBarCodeActivity.class).putExtra("bar_string", 1001);
        EditBarCodeActivity screen = Robolectric.buildActivity(EditBarCodeActivity.class, intent).setup().get();
        ((Spinner) screen.findViewById(R.id.sp_type)).setSelection(type);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static boolean refuses(int type, String content) {
        EditBarCodeActivity screen = barcodeScreen(type);
        ((EditText) screen.findViewById(R.id.edit)).setText(content);
        screen.findViewById(R.id.sure).performClick();
        return !screen.isFinishing();
    }

    /** A fixed-length type (EAN-8: 7 digits) refuses fewer and cuts longer input to its length; none is taken empty. */
    @Test
    public void barcodeScreenRefusesContentOfTheWrongLength() {
        assertTrue(refuses(0, "963850"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_barcode_number_error), ShadowToast.getTextOfLatestToast());
        EditBarCodeActivity ean13 = barcodeScreen(1);
        ((EditText) ean13.findViewById(R.id.edit)).setText("5901234123457");
        assertEquals("590123412345", ((EditText) ean13.findViewById(R.id.edit)).getText().toString());
        assertTrue(refuses(5, ""));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.none_code), ShadowToast.getTextOfLatestToast());
    }

    /** The type chosen in BarTypeActivity, then its number dialog. */
    private static AlertDialog typeDialog(EditBarCodeActivity screen, int type) {
        screen.findViewById(R.id.type).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("position", type));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The number dialog refuses an empty CODE128 and draws an odd count of ITF digits with a leading 0. */
    @Test
    public void barcodeDialogRefusesAnEmptyNumberAndPadsItf() {
        EditBarCodeActivity screen = barcodeScreen(0);
        typeDialog(screen, 5).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.none_code), ShadowToast.getTextOfLatestToast());
        AlertDialog itf = typeDialog(screen, 3);
        ((EditText) itf.findViewById(R.id.etBarcode)).setText("12345");
        itf.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ScalableImageView shown = (ScalableImageView) ((ViewGroup) screen.findViewById(R.id.layout)).getChildAt(0);
        assertEquals("012345", shown.getBarcodeNumber());
    }
}
