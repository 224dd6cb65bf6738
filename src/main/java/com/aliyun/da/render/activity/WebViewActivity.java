/*
 * Shows the web page named by the "url" extra in a full-screen activity with a custom action bar
 * that holds back, reload and title views. onCreate reads the intent, builds the action bar,
 * configures the WebView and loads the page, and onNewIntent reuses the same WebView for a new
 * URL. Links with schemes other than http or file, and downloads, are handed to other apps through
 * ACTION_VIEW. The reported flag is set once a page finishes or fails and survives recreation
 * through the saved instance state.
 */
package com.aliyun.da.render.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.aliyun.da.render.util.Logger;

import java.util.List;

/**
 *
 * Display web page inside activity
 *
 */
public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webView = null;
    private String url = "";
    private TextView titleView = null;

    /**
     * Set when a page finishes loading or fails, restored from "hasReport" after recreation, and
     * cleared for each new intent.
     */
    private boolean reported = false;
    /**
     * Event URLs from the "eventUrls" extra, replaced on each new intent.
     */
    private List<String> eventUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView adds content, which is why these
        // calls come first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                Window.PROGRESS_VISIBILITY_ON);
        setContentView(getResources().getIdentifier("activity_web_view", "layout", getPackageName()));

        readIntent();

        // Without an action bar the activity closes before the WebView is looked up, so webView
        // stays null; the back and reload handlers check for that.
        if (!setupActionBar()) {
            closeActivity();
            return;
        }

        if (savedInstanceState != null && savedInstanceState.getBoolean("hasReport", false)) {
            reported = true;
        }
        webView = findViewById(getResources().getIdentifier("webview", "id", getPackageName()));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setSavePassword(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(false);
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http, https and file URLs stay in the WebView because the method returns false.
                // Any other scheme, such as tel: or an app deep link, goes to ACTION_VIEW and
                // returns true, so the WebView never tries to load it, even when no app can open
                // it.
                if (!url.startsWith("http") && !url.startsWith("file")) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        Logger.i("WebViewActivity", e.getMessage() + e);
                    }

                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished page and a load error both count as reported.
                reported = true;
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                reported = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.w("WebViewActivity", "redirect error" + errorCode + "," + description + "," + failingUrl);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Empty titles are ignored, so the bar keeps its last title.
                if (titleView != null && !TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not saved here. The file URL is passed to another app through
                // ACTION_VIEW, and failures are only logged.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                try {
                    Logger.i("WebViewActivity", "click url:" + url);
                    Uri uri = Uri.parse(url);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.e("WebViewActivity", "no action_view", e);
                }
                catch (Exception e) {
                    Logger.e("WebViewActivity", "click in webview error", e);
                }
            }
        });

        webView.loadUrl(url);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.i("WebViewActivity", "onNewIntent intent");
        super.onNewIntent(intent);
        setIntent(intent);

        // A new intent starts a fresh page, so the flag is cleared before the new URL loads. An
        // intent without "url" sets url to null, which skips the load and leaves the current page
        // shown.
        reported = false;
        readIntent();
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        // Without an intent, the previous url and event URLs are kept.
        if (intent != null) {
            url = intent.getStringExtra("url");
            eventUrls = intent.getStringArrayListExtra("eventUrls");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the flag so onCreate can restore it when the activity is recreated.
        outState.putBoolean("hasReport", reported);
        super.onSaveInstanceState(outState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * let the custom actionbar layout hold the back, reload and title views
     * @return true if the layout loaded successfully
     */
    private boolean setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Setting DISPLAY_SHOW_CUSTOM alone clears the other display options, so the default
            // title and home views are hidden and only the inflated layout shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(getResources().getIdentifier("actionbar_layout", "layout", getPackageName()), null);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(v, layout);

            v.findViewById(getResources().getIdentifier("webview_back", "id", getPackageName())).setOnClickListener(this);
            v.findViewById(getResources().getIdentifier("webview_update", "id", getPackageName())).setOnClickListener(this);
            titleView = v.findViewById(getResources().getIdentifier("webview_title", "id", getPackageName()));
        } else {
            Logger.w("WebViewActivity", "no actionbar");
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by name on each click, the same way the action bar layout was wired in
        // setupActionBar.
        if (v.getId() == getResources().getIdentifier("webview_back", "id", getPackageName())) {
            closeActivity();
        } else if (v.getId() == getResources().getIdentifier("webview_update", "id", getPackageName())) {
            if (webView != null) {
                webView.reload();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history, and it closes the activity only when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            closeActivity();
            super.onBackPressed();
        }
    }


    private void closeActivity() {
        finish();
    }
}
