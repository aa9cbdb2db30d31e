package com.melririo.dictator.mobile

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity

/**
 * Shows the page in a WebView, with a RustWebViewClient and an Ipc as the page's `ipc` bridge.
 * Like the native core, it makes the WebView once the window is up, after onCreate.
 */
abstract class TauriActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.decorView.post { showPage() }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun showPage() {
    val client = RustWebViewClient(PAGE_URL)
    val webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.webViewClient = client
    webView.addJavascriptInterface(Ipc(client), "ipc")
    setContentView(webView)
    webView.post(WebViewLoadTask(webView, PAGE_URL, 1))
  }

  companion object {
    const val PAGE_URL = "http://tauri.localhost/"
  }
}
