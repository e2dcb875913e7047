package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.epaste.printer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.watcher.LengthLimitWatcher;

/** The limits and refusals the editor's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    /** The number watcher as MainActivity's text dialog joins it: above 50 hands back the text before. */
    @Test
    public void numberWatcherKeepsTheSizeAtOrBelowItsMaximum() {
        final EditText size = new EditText(RuntimeEnvironment.getApplication());
        final List<String> restored = new ArrayList<>();
        size.addTextChangedListener(new LengthLimitWatcher(50).setOnLimitListener(new LengthLimitWatcher.OnLimitListener() {
            @Override
            public void onLimit(String previous) {
                restored.add(previous);
                size.setText(previous);
            }
        }));
        size.setText("5");
        size.append("0");
        assertEquals("50", size.getText().toString());
        size.append("0");
        assertEquals("50", size.getText().toString());
        size.setText("");
        size.setText("x");
        assertEquals("x", size.getText().toString());
        size.setText("99999999999999999999");
        assertEquals("x", size.getText().toString());
        assertEquals(Arrays.asList("50", "x"), restored);
    }

    private static EditBarCodeActivity barcodeScreen(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditBarCodeActivity.class).putExtra("bar_string", 1001);
        EditBarCodeActivity screen = Robolectric.buildActivity(EditBarCodeActivity.class, intent).setup().get();
        ((Spinner) screen.findViewById(R.id.sp_type)).setSelection(type);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static boolean accepts(int type, String content) {
        EditBarCodeActivity screen = barcodeScreen(type);
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.edit)).setText(content);
        screen.findViewById(R.id.sure).performClick();
        if (!screen.isFinishing()) {
            return false;
        }
        assertNull(ShadowToast.getLatestToast());
        assertEquals(content, shadowOf(screen).getResultIntent().getStringExtra("qr_text"));
        assertEquals(type, shadowOf(screen).getResultIntent().getIntExtra("type", -1));
        return true;
    }

    /** EAN-8, EAN-13 and UPC-A take exactly 7, 12 and 11 digits; the other types any length; none is refused empty. */
    @Test
    public void barcodeScreenRefusesContentOfTheWrongLength() {
        String error = RuntimeEnvironment.getApplication().getString(R.string.str_barcode_number_error);
        assertTrue(accepts(0, "9638507"));
        assertFalse(accepts(0, "963850"));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertTrue(accepts(1, "590123412345"));
        assertFalse(accepts(1, "59012341234"));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertTrue(accepts(2, "03600029145"));
        assertFalse(accepts(2, "0360002914"));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // the fixed-length field cuts longer input to its length
        EditBarCodeActivity ean13 = barcodeScreen(1);
        ((EditText) ean13.findViewById(R.id.edit)).setText("5901234123457");
        assertEquals("590123412345", ((EditText) ean13.findViewById(R.id.edit)).getText().toString());
        assertTrue(accepts(3, "123"));
        assertTrue(accepts(5, "ABC-1"));
        assertFalse(accepts(5, ""));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.none_code), ShadowToast.getTextOfLatestToast());
    }
}
