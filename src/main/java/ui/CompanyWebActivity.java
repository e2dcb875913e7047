// "Contact us" from CustomActivity: the company's web page in a WebView (a "URL" extra replaces the default page).
package ui;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.epaste.printer.R;

public class CompanyWebActivity extends BaseActivity {
    private WebView webView;
    private String homeUrl = "http://www.company.example/";

    @Override
    public void initView() {
        setContentView(R.layout.activity_company_web);
        webView = (WebView) findViewById(R.id.wv_company);
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra("URL");
        if (url != null) {
            homeUrl = url;
        }
    }

    @Override
    public void loadData() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(homeUrl);
    }

    // Back steps through the page history before it closes the screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
