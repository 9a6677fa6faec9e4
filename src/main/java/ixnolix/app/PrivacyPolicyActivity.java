/*
 * Shows the privacy policy page in a WebView with JavaScript on, and Back steps through the page
 * history before closing.
 */
package ixnolix.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrivacyPolicyActivity extends Activity
{
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings wv_settings = webView.getSettings();
        wv_settings.setJavaScriptEnabled(true);
        wv_settings.setLoadWithOverviewMode(true);
        setContentView(webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A plain WebViewClient keeps followed links in this view rather than opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://media-portal.example/about/policy.html");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
