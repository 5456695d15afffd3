/*
 * Shows one of two fixed web pages in a WebView, chosen by the "type" extra of the launching
 * intent, and reports load errors as a short toast.
 */
package com.syrodex.sousvide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MoreDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_detail);

        WebView webView = (WebView) findViewById(R.id.moreWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(MoreDetailActivity.this, description, Toast.LENGTH_SHORT).show();
            }
        });

        Intent intent = getIntent();

        String type = null;

        // getExtras() must be non-null, so the launching intent has to carry at least one extra,
        // even if it is not "type".
        if (intent.getExtras().containsKey("type")) {
            type = intent.getExtras().getString("type");
        }

        // Only the about text, matched ignoring case, selects the about page; a missing, empty or
        // other type loads the privacy page.
        if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("about sousvide.com")) {
            webView.loadUrl("https://www.cookershop.example/about-us");
        } else {
            webView.loadUrl("https://www.cookershop.example/privacy-policy-cookie-restriction-mode");
        }
    }
}
