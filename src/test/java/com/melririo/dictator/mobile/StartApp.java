package com.melririo.dictator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches MainActivity from its launcher intent, as Android does, and prints what a
 * person would see. It asserts nothing. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActivityController<MainActivity> controller = TestApp.launch(null);
        MainActivity activity = controller.get();
        WebView webView = TestApp.webView(activity);
        System.out.println("launched: " + controller.getIntent());
        System.out.println("activity: " + activity.getClass().getSimpleName() + " " + activity.getLifecycle().getCurrentState());
        System.out.println("content: " + webView);
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("ipc bridge: " + shadowOf(webView).getJavascriptInterface("ipc"));
    }
}
