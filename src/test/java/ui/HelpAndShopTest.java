/*
 * Drives the editor's help and shop buttons under Robolectric and checks the WebView screens they
 * open. Every test enters through openFromEditor, which clicks a button on a freshly started
 * editor, checks which activity the click asked for, destroys the editor and builds that activity
 * from the same intent. The WebView shadow keeps no history, so the tests push entries themselves
 * before sending back key events. followLinkAndBack then checks that one back press steps back
 * inside the WebView and a second one finishes the screen.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.epaste.printer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpAndShopTest {

    /** Starts the app, clicks the editor's button and builds the page it opens. */
    private static <T extends Activity> ActivityController<T> openFromEditor(int button, Class<T> page) {
        ActivityController<MainActivity> main = PrintTestPrinter.startApp();
        main.get().findViewById(button).performClick();
        // getNextStartedActivity hands back the earliest intent this editor has started, so the
        // assertion below fails if the click opened some other page.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // The editor is destroyed only after its intent has been read. The page is then built with
        // that same intent and taken through create, start and resume, so it gets its extras as it
        // would on a device.
        main.pause().stop().destroy();
        return Robolectric.buildActivity(page, intent).setup();
    }

    /** A followed link stays in the page's WebView; back goes back to the start page, then closes the screen. */
    private static void followLinkAndBack(Activity activity, ShadowWebView web, String startUrl, String link) {
        // The shadow keeps no history of its own: the test records each page as the engine would.
        web.pushEntryToHistory(startUrl);
        // The page's own client is called directly, as the engine would call it on a tapped link.
        // The assertion after it shows the client loaded the link into the same WebView instead of
        // passing it elsewhere.
        web.getWebViewClient().shouldOverrideUrlLoading(findWebView(activity), link);
        assertEquals(link, web.getLastLoadedUrl());
        web.pushEntryToHistory(link);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // On the first back there are two entries, so the page must go back to the start address
        // and not finish.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(startUrl, findWebView(activity).getUrl());
        assertFalse(activity.isFinishing());
        // On the second back there is nothing left to go back to, so this press must finish the
        // screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    private static WebView findWebView(Activity activity) {
        View view = activity.findViewById(R.id.webview);
        // The help layout's id is tried first; when that lookup returns null, the shop layout's id
        // is used instead.
        return (WebView) (view != null ? view : activity.findViewById(R.id.wv_shop));
    }

    @Test
    public void helpLoadsThePageForTheLocale() {
        // Nothing has changed the locale before this point, so the page loaded first is the
        // English one.
        ActivityController<HelpActivity> controller = openFromEditor(R.id.main_option_help_button, HelpActivity.class);
        HelpActivity help = controller.get();
        ShadowWebView web = shadowOf(findWebView(help));
        String english = "http://www.printer-help.example/label-help/index-en.html";
        assertEquals(english, web.getLastLoadedUrl());

        // The test switches to the simplified-Chinese qualifier and broadcasts the change. Idling
        // the main looper delivers the broadcast before the check, so the open page must have
        // reloaded by then.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        help.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        String chinese = "http://www.printer-help.example/label-help/index.html";
        assertEquals(chinese, web.getLastLoadedUrl());

        // The link is followed from the Chinese page, so back must return there and not to the
        // English page loaded first.
        followLinkAndBack(help, web, chinese, "http://www.printer-help.example/label-help/print.html");
        controller.pause().stop().destroy();
    }

    /** Back on a start page that came back redirected (not the address asked for, no history) leaves the screen. */
    @Test
    public void backLeavesARedirectedStartPage() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        ActivityController<HelpActivity> help = openFromEditor(R.id.main_option_help_button, HelpActivity.class);
        // Only one entry is pushed, and it is not the address the screen asked for. With nothing
        // to go back to, a single back press must finish the screen.
        shadowOf(findWebView(help.get())).pushEntryToHistory("http://www.printer-help.example/label-help/en/");
        help.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(help.get().isFinishing());
        help.pause().stop().destroy();
        // The shop screen is checked the same way, once the help screen has been destroyed.
        ActivityController<ShoppingMallActivity> shop = openFromEditor(R.id.btn_shop, ShoppingMallActivity.class);
        shadowOf(findWebView(shop.get())).pushEntryToHistory("https://shop.example/m/");
        shop.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shop.get().isFinishing());
        shop.pause().stop().destroy();
    }

    @Test
    public void shopLoadsItsPage() {
        ActivityController<ShoppingMallActivity> controller = openFromEditor(R.id.btn_shop, ShoppingMallActivity.class);
        ShadowWebView web = shadowOf(findWebView(controller.get()));
        // The start address is expected exactly as written, query parameters included.
        String home = "https://shop.example/?temp=wap&source=mobile_app";
        assertEquals(home, web.getLastLoadedUrl());
        followLinkAndBack(controller.get(), web, home, "https://shop.example/item/1");
        controller.pause().stop().destroy();
    }
}
