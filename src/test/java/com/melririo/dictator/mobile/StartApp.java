package com.melririo.dictator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches MainActivity from its launcher intent, as Android does, and prints what a
 * person would see. It asserts nothing. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        System.out.println("launched: " + launch);
        System.out.println("activity: " + activity.getClass().getSimpleName() + " " + activity.getLifecycle().getCurrentState());
        System.out.println("content: " + webView);
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("ipc bridge: " + shadowOf(webView).getJavascriptInterface("ipc"));
    }
}
