/*
 * Shows locale-dependent help pages in a WebView with JavaScript enabled, keeps link navigation
 * inside that view and shows page titles only away from the index pages. initView loads the
 * starting URL. loadData registers a LocaleChangeReceiver for ACTION_LOCALE_CHANGED with
 * messageHandler, and releaseResources unregisters it, so those two calls must stay paired. Both
 * the on-screen back button and the hardware back key go through handleBack, which closes the
 * screen on an index page or with no history and otherwise steps back in the WebView history.
 */
package ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import receiver.LocaleChangeReceiver;

import com.epaste.printer.R;

public class HelpActivity extends BaseActivity {
    private WebView webView;
    private TextView titleView;
    private Button backButton;
    private String currentUrl;
    private LocaleChangeReceiver localeReceiver;


    /**
     * Message 107 re-reads the locale and reloads the matching index page, and every other message
     * code is ignored.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (107): {
                    currentUrl = getHelpUrl();
                    webView.loadUrl(currentUrl);
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Overwritten by getHelpUrl with the configuration locale's country each time it runs.
     */
    private String countryCode;

    /**
     * Any of the three index URLs counts as the top page, so back there finishes the activity, as
     * it does with no page to go back to (the first page still loading or redirected). Elsewhere
     * the WebView goes back one page and the header is cleared until onReceivedTitle fills it
     * again.
     */
    private void handleBack(){
        String url = webView.getUrl();
        if(!webView.canGoBack() || url.equals("http://www.printer-help.example/label-help/")||
                url.equals("http://www.printer-help.example/label-help/index.html")
                ||url.equals("http://www.printer-help.example/label-help/index-en.html")){
            finish();
        }else{
            webView.goBack();
            titleView.setText("");
        }
    }

    /**
     * Country CN selects the index.html page, and every other country selects index-en.html.
     */
    private String getHelpUrl(){
        Configuration config = getResources().getConfiguration();
        countryCode = config.locale.getCountry();
        String url = "";
        if(countryCode.equals("CN")) {
            url = "http://www.printer-help.example/label-help/index.html";
        }else {
            url = "http://www.printer-help.example/label-help/index-en.html";
        }
        return url;
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_help_list);
        backButton = (Button) findViewById(R.id.btn_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        currentUrl = getHelpUrl();
        webView.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView instead of handing it off.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            //Handle title presentation.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String url = view.getUrl();
                // Titles of the three index pages are skipped, as is a null title, so the header
                // keeps its current text there.
                if(!url.equals("http://www.printer-help.example/label-help/")&&
                        !url.equals("http://www.printer-help.example/label-help/index.html")
                        &&!url.equals("http://www.printer-help.example/label-help/index-en.html")){
                    if(title!=null){
                        titleView.setText(title);
                    }
                }
            }
        });
        webView.loadUrl(currentUrl);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });



    }

    @Override
    public void loadData() {
        localeReceiver = new LocaleChangeReceiver(messageHandler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver,intentFilter);
    }

    @Override
    public void releaseResources() {
        unregisterReceiver(localeReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
