package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.epaste.printer.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import utils.PrinterParameterUtils;

/** TemplateActivity's add tab against the stand-in template server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class TemplateRemoteTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, new File("stubs/server-data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Idles the main looper until the background work the app started has come back (10 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static String path(ListView list, int row) {
        return ((Map<String, String>) list.getAdapter().getItem(row)).get("key_path");
    }

    private static int row(ListView list, String path) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (path.equals(path(list, i))) {
                return i;
            }
        }
        throw new AssertionError("no row " + path);
    }

    @Test
    public void addTabBrowsesTheServerAndDownloadsATemplate() throws Exception {
        TemplateTest.freshStorage();
        ActivityController<MainActivity> editor = TemplateTest.startApp();
        editor.get().findViewById(R.id.template).performClick();
        ActivityController<TemplateActivity> controller =
                Robolectric.buildActivity(TemplateActivity.class, shadowOf(editor.get()).getNextStartedActivity()).setup();
        TemplateActivity templates = controller.get();
        final ListView add = templates.findViewById(R.id.add_list);

        templates.findViewById(R.id.add).performClick();
        waitFor(() -> add.getAdapter().getCount() == 3);
        assertEquals("asset_tag.plist", path(add, 0));
        assertEquals("price_label.plist", path(add, 1));
        assertEquals("template_image", path(add, 2));

        add.performItemClick(null, 2, 2);
        waitFor(() -> add.getAdapter().getCount() == 1);
        assertEquals("..", path(add, 0));
        add.performItemClick(null, 0, 0);
        waitFor(() -> add.getAdapter().getCount() == 3);

        final File saved = new File(TemplateTest.APP_DIR, "price_label.plist");
        final File thumbnail = new File(TemplateTest.APP_DIR, "price_label.png");
        int row = row(add, "price_label.plist");
        add.performItemClick(null, row, row);
        waitFor(() -> saved.isFile() && thumbnail.length() > 0);
        assertEquals(templates.getString(R.string.str_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, PrinterParameterUtils.parseParameterFile(templates, saved.getPath()).getUnit().size());
        assertTrue(new File(templates.getCacheDir(), "price_label.plist").isFile());
        controller.pause().stop().destroy();
        editor.pause().stop().destroy();
    }
}
