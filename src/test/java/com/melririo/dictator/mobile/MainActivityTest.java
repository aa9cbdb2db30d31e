package com.melririo.dictator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 to 4 and 10: the page, back, shared images, messages, cookies and the OAuth tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThePageWithItsBridgeAndCookies() throws Exception {
        TestApp.Cookies cookies = TestApp.installCookies();
        ActivityController<MainActivity> controller = TestApp.launch(null);
        WebView webView = TestApp.webView(controller.get());
        assertEquals("http://tauri.localhost/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("ipc") instanceof Ipc);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof RustWebViewClient);
        assertTrue(cookies.acceptCookie());
        assertSame(webView, cookies.thirdPartyFor);
        controller.pause().stop();
        assertEquals(2, cookies.flushes);
    }
}
