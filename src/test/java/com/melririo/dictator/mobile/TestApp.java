package com.melririo.dictator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the app started as Android starts it, and the main looper. */
final class TestApp {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity from the launcher intent, or from the given intent. */
    static ActivityController<MainActivity> launch(Intent intent) {
        Intent start = intent != null ? intent : app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof WebView ? (WebView) content.getChildAt(0) : null;
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the call on a thread of its own, as the native core calls the app. */
    static FutureTask<String> offMainThread(Callable<String> call) {
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task, "native-core").start();
        return task;
    }

    /** Waits for the call while the main looper runs what it posts. */
    static String await(FutureTask<String> task) throws Exception {
        for (int i = 0; i < 1000 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    /** A cookie manager that remembers what Robolectric's own ignores. */
    static final class Cookies extends RoboCookieManager {
        WebView thirdPartyFor;
        int flushes;

        @Override
        public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
            thirdPartyFor = accept ? webView : null;
        }

        @Override
        public void flush() {
            flushes++;
        }
    }

    static Cookies installCookies() throws Exception {
        Field instance = Class.forName("org.robolectric.shadows.ShadowCookieManager").getDeclaredField("cookieManager");
        instance.setAccessible(true);
        Cookies cookies = new Cookies();
        instance.set(null, cookies);
        return cookies;
    }

    /** FileProvider keeps its roots in a static map that would outlive this test's data dir. */
    static void clearFileProviderCache() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
