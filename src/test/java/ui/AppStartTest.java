package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.epaste.printer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import db.SettingDao;
import ui.view.GraduationView;
import utils.App;
import utils.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The very first start, as the manifest joins it: App, then the launcher activity on its label editor. */
    @Test
    public void firstStartOpensTheLabelEditor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof App);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, launch).setup();
        Activity editor = controller.get();

        assertTrue(editor instanceof MainActivity);
        assertNotNull(MainActivity.canvas);
        assertTrue(MainActivity.canvas.isShown());
        assertTrue(editor.findViewById(R.id.graduation) instanceof GraduationView);
        assertTrue(editor.findViewById(R.id.graduation_vertical) instanceof GraduationView);
        ViewPager options = editor.findViewById(R.id.main_pager);
        assertEquals(2, options.getAdapter().getCount());
        assertNotNull(editor.findViewById(R.id.main_option_text_button));
        for (int tab : new int[]{R.id.template, R.id.state, R.id.main_tab, R.id.preview, R.id.custom}) {
            assertEquals(View.VISIBLE, editor.findViewById(tab).getVisibility());
        }
        // the size line: the 6 mm label at its start length of 50 mm, shown with 18 mm added
        TextView size = editor.findViewById(R.id.tv_pageSize);
        PrintTestPrinter.waitUntil(3000, () -> size.getText().toString().equals(editor.getString(R.string.str_page_size) + "6 x 68"));
        // App's start made the settings row that the editor read, and marked this start as the first one.
        assertEquals(1, SettingDao.getCopy(editor));
        assertTrue(PreferenceHelper.getInstance(editor).getBoolean("first_use_app", false));
        controller.pause().stop().destroy();
    }
}
