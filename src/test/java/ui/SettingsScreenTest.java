/*
 * Walks through the settings screen reached from the editor's custom tab, checking the effect of
 * each row in one pass: the connection label, the action bar, the printer, share and contact rows,
 * restoring defaults, and the way back. Every activity the screen starts is checked by class
 * through next. Where its content matters, that activity is built from the recorded intent. The
 * last step writes escSetting directly and hands the editor the back intent, so the editor's
 * reaction to from_setting shows up in its canvas size.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDebug;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.epaste.printer.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import db.DBOpenHelper;
import db.SettingDao;
import utils.App;
import utils.DensityUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Takes the next activity the screen started, fails if its class differs from the expected
     * one, and returns the intent so the caller can build that activity.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Editor -> custom tab -> settings: its rows, restore defaults, and back to the editor with the new settings. */
    @Test
    public void settingsScreenFromTheEditor() {
        App app = (App) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = PrintTestPrinter.startApp();
        // a settings read closes the database that it opens
        int open = SQLiteDebug.getDatabaseInfo().dbStats.size();
        // Comparing the number of open databases before and after one read catches a read that
        // leaves its database open.
        SettingDao.getWidth(app);
        assertEquals(open, SQLiteDebug.getDatabaseInfo().dbStats.size());
        main.get().findViewById(R.id.custom).performClick();
        ActivityController<CustomActivity> custom =
                Robolectric.buildActivity(CustomActivity.class, next(main.get(), CustomActivity.class)).setup();
        CustomActivity settings = custom.get();

        TextView state = settings.findViewById(R.id.tv_state);
        assertEquals(settings.getString(R.string.not_con), state.getText().toString());
        // The label follows the app's connectState when the screen resumes; a value of 2 shows as
        // connected, and 0 is put back after the check.
        app.connectState = 2;
        custom.pause().resume();
        assertEquals(settings.getString(R.string.connected), state.getText().toString());
        app.connectState = 0;
        // the screen follows no connect broadcasts, so its action bar holds no connect icon
        Menu menu = new MenuBuilder(settings);
        settings.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_connect_status));

        settings.findViewById(R.id.printer).performClick();
        next(settings, PrinterConActivity.class);
        settings.findViewById(R.id.share).performClick();
        // Building the share and contact activities from their intents shows that their content
        // loads: the share image is set and the web page's address is loaded.
        Activity share = Robolectric.buildActivity(ShapeAppActivity.class, next(settings, ShapeAppActivity.class)).setup().get();
        assertNotNull(((ImageView) share.findViewById(R.id.iv_share_url)).getDrawable());
        settings.findViewById(R.id.contact_us).performClick();
        Activity company = Robolectric.buildActivity(CompanyWebActivity.class, next(settings, CompanyWebActivity.class)).setup().get();
        assertEquals("http://www.company.example/", shadowOf((WebView) company.findViewById(R.id.wv_shop)).getLastLoadedUrl());

        SharedPreferences prefs = settings.getSharedPreferences("gprinter_sharedprf", Context.MODE_PRIVATE);
        // Both values are set before restoring; afterwards direction is back to 0 and algorithm is
        // removed rather than reset.
        prefs.edit().putInt("direction", 1).putInt("algorithm", 2).commit();
        settings.findViewById(R.id.restore).performClick();
        // Restore asks first, and only the positive button applies it; idling then runs the posted
        // work before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("direction", -1));
        assertFalse(prefs.contains("algorithm"));
        assertEquals(settings.getString(R.string.str_restore_success), ShadowToast.getTextOfLatestToast());

        // The settings switch the label to vertical editing; back hands the editor "from_setting" to re-read them.
        ContentValues vertical = new ContentValues();
        // Orientation 1 is written straight into every escSetting row, since the update has no
        // where clause.
        vertical.put("orientation", 1);
        new DBOpenHelper(settings).getWritableDatabase().update("escSetting", vertical, null, null);
        settings.findViewById(R.id.back).performClick();
        Intent back = next(settings, MainActivity.class);
        assertTrue(back.getBooleanExtra("from_setting", false));
        assertTrue(settings.isFinishing());
        // The editor is already running, so it receives the back intent through newIntent; idleFor
        // then runs the tasks it posted with delays of up to half a second.
        main.newIntent(back);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After re-reading the settings, the canvas is 8 mm wide in pixels at this density.
        assertEquals((int) DensityUtil.mmToPx(main.get(), 8.0F), MainActivity.canvas.getLayoutParams().width);

        custom.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
