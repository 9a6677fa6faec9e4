/*
 * Full-screen WebView that shows the remote playlist page with JavaScript and DOM storage on, and
 * supports HTML file inputs. On Lollipop and later, onShowFileChooser keeps the page's callback
 * and opens the chooser with request code 100. onActivityResult then hands back the parsed URIs
 * and clears the callback. Back presses step through the WebView's history before leaving the
 * activity.
 */
package ixnolix.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ixnolix.app.common.Logger;

public class MyListActivity extends Activity
{
    WebView webView;
    /**
     * Pending file-input callback on Lollipop and later; at most one is kept, and it is cleared
     * once answered.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Single-URI callback answered by the pre-Lollipop branch of onActivityResult under request
     * code 1.
     */
    private ValueCallback<Uri> fileCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Logger.logMessage("onActivityResult");
        // Lollipop and later use the Uri[] callback with code 100; older releases use the
        // single-URI callback with code 1.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
        {
            if(requestCode == 100)
            {
                if(filePathCallback == null)
                {
                    return;
                }
                // parseResult gives null for a cancelled pick, telling the page no file was
                // chosen; clearing the field afterwards lets the next input open a chooser.
                filePathCallback.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                filePathCallback = null;
            }
        } else {
            if(requestCode == 1)
            {
                if(fileCallback == null)
                {
                    return;
                }
                // A missing intent or a non-OK result sends null, so a cancelled pick leaves the
                // input empty.
                Uri result =
                        intent == null || resultCode != RESULT_OK ? null : intent.getData();
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            } else {
                // On older releases any other request code is reported as a failed upload.
                Toast.makeText(getApplicationContext(),"Failed to Upload File" , Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Logger.logMessage("onBackPressed "+ this.getClass().getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the page is open.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // A wide viewport with overview mode zooms wide pages out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        WebSettings wv_settings = webView.getSettings();
        wv_settings.setJavaScriptEnabled(true);
        wv_settings.setDomStorageEnabled(true);
        wv_settings.setBuiltInZoomControls(true);
        wv_settings.setAllowFileAccess(true);
        wv_settings.setAllowContentAccess(true);
        setContentView(webView);
        webView.setWebChromeClient(new WebChromeClient() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView view,
                                             ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {

                // A new request first answers any pending one with null, so no earlier request is
                // left unanswered.
                if(filePathCallback != null)
                {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                filePathCallback = filePath;

                Intent takePictureIntent = fileChooserParams.createIntent();
                try
                {
                    // Request code 100 matches the Lollipop branch in onActivityResult.
                    startActivityForResult(takePictureIntent, 100);
                } catch (ActivityNotFoundException e) {
                    // Returning false after clearing the callback tells the WebView that no
                    // chooser was shown.
                    filePathCallback = null;
                    Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });
        webView.loadUrl("https://playlists.media-portal.example");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.logMessage("onDestroy "+ this.getClass().getSimpleName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history first; only when no history is left does the default
        // Back close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logMessage("onResume "+ this.getClass().getSimpleName());
    }
    @Override
    public void onStart()
    {
        super.onStart();
        Logger.logMessage("onStart "+ this.getClass().getSimpleName());
    }
    @Override
    public void onStop()
    {
        super.onStop();
        Logger.logMessage("onStop "+ this.getClass().getSimpleName());
    }
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

}
