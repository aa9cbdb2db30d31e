/*
 * Exposes postMessage to page JavaScript and forwards each non-null message, together with the
 * client's current URL, to the native ipc method. That method comes from dictator_mobile_lib,
 * which is loaded when the class initializes.
 */
package com.melririo.dictator.mobile;

import android.webkit.JavascriptInterface;

import kotlin.jvm.internal.Intrinsics;

public final class Ipc {
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebViewClient webViewClient) {
        Intrinsics.checkNotNullParameter(webViewClient, "webViewClient");
        this.webViewClient = webViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        if (message != null) {
            this.ipc(this.webViewClient.currentUrl, message);
        }
    }
    
    private final native void ipc(String sourceUrl, String message);

    static {
        System.loadLibrary("dictator_mobile_lib");
    }

    public static final class Companion {}
}
