package com.melririo.dictator.mobile;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The page's WebView client; it keeps the URL of the page being shown for Ipc. */
public class RustWebViewClient extends WebViewClient {
    public volatile String currentUrl;

    public RustWebViewClient(String url) {
        this.currentUrl = url;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.currentUrl = url;
    }
}
