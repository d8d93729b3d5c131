/*
 * Opens the page given in the intent in a WebView built in code, with JavaScript and DOM storage
 * enabled so script-driven pages can run.
 */
package com.dorrotia.stockagent2;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an agency's page (extra "URL") under the title given in extra "title". The plain
 * WebViewClient keeps every link, and so the login, inside this WebView.
 */
public class WebActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The title is set before loading starts, so it shows while the page loads.
        setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
