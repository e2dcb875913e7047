/*
 * Shows a web store in a WebView with JavaScript and zoom enabled. A "URL" extra replaces the
 * default home page. The back key steps back through the page history only while the default home
 * page is in use.
 */
package ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.epaste.printer.R;

public class ShoppingMallActivity extends BaseActivity {
    private WebView webView;
    private boolean defaultUrlMode = true;
    private String homeUrl = "https://shop.example/?temp=wap&source=mobile_app";

    @Override
    public void initView() {
        setContentView(R.layout.activity_shopping_mall);
        webView = (WebView) findViewById(R.id.wv_shop);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        Intent intent = getIntent();
        String url = intent.getStringExtra("URL");
        if (url != null) {
            homeUrl = url;
            // With a custom URL, back-key handling goes to the default path in onKeyDown instead
            // of the history logic.
            defaultUrlMode = false;
        }
    }

    @Override
    public void loadData() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load inside this WebView, and returning true stops the system from opening
                // another app for them.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(homeUrl);
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // This branch always reports the key as handled. Keys other than back, and every key in
        // custom-URL mode, go to the superclass.
        if (defaultUrlMode && keyCode == KeyEvent.KEYCODE_BACK) {
            String url = webView.getUrl();
            // With no page to go back to (none loaded yet, or the home page redirected) back leaves.
            if (!webView.canGoBack() || url.equals(homeUrl)) {
                finish();
            } else {
                webView.goBack();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
