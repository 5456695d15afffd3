/*
 * Loads the URL passed in the webview_url extra into a WebView with JavaScript enabled, shows a
 * progress view until a page finishes, and toasts the description of any load error. Without a
 * non-empty URL, nothing is loaded and the progress view is left as the layout defines it.
 */
package com.syrodex.sousvide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebViewActivity extends Activity {
    public static final String WEBVIEW_URL = "webview_url";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        Intent intent = getIntent();
        if(intent != null) {
            String url = intent.getStringExtra(WEBVIEW_URL);
            // Both null and the empty string skip loading, so the screen then shows only the
            // layout.
            if(url != null && !url.isEmpty()) {

                WebView webView = (WebView) findViewById(R.id.web_view);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                // Setting a client keeps link navigation inside this WebView; the four-argument
                // onReceivedError below only shows the error text and does not stop the load.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Toast.makeText(WebViewActivity.this, description, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Runs on every page finish, redirects included, so the progress view is
                        // hidden after the first one.
                        findViewById(R.id.progress).setVisibility(View.GONE);
                    }
                });

                // Shown before loadUrl so that it is visible for the whole first load.
                findViewById(R.id.progress).setVisibility(View.VISIBLE);

                webView.loadUrl(url);
            }
        }
    }
}
