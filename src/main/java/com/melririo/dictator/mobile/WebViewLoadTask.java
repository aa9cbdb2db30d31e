/*
 * Performs one WebView action: kind 0 passes the string to MainActivity.runOnWebView, and any
 * other kind loads the string as a URL.
 */
package com.melririo.dictator.mobile;

import android.webkit.WebView;

public final class WebViewLoadTask implements Runnable {
   public final int kind;
   public final WebView webView;
   public final String value;

   public WebViewLoadTask(WebView webView, String value, int kind) {
      this.kind = kind;
      this.webView = webView;
      this.value = value;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         MainActivity.runOnWebView(this.webView, this.value);
         return;
      default:
         this.webView.loadUrl(this.value);
      }
   }
}
