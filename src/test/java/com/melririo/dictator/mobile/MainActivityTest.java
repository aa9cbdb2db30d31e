/*
 * Launches MainActivity under Robolectric and checks what reaches its WebView: the first page, the
 * bridge objects, the cookie settings, the back script and shared images. Shared images arrive as
 * a script that fires a dictator:ocr-share event with a JSON detail. Sends are counted by
 * evaluating a "mark" script and watching for any later script to replace it. Page messages are
 * read from standard output, and the OAuth test inspects the custom tab intent.
 */
package com.melririo.dictator.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 to 4 and 10: the page, back, shared images, messages, cookies and the OAuth tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed bytes written into every shared test file; the page's base64 data must decode back to
     * exactly these.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @After
    public void clearFileProviderCache() throws Exception {
        TestApp.clearFileProviderCache();
    }

    @Test
    public void startShowsThePageWithItsBridgeAndCookies() throws Exception {
        TestApp.Cookies cookies = TestApp.installCookies();
        ActivityController<MainActivity> controller = TestApp.launch(null);
        WebView webView = TestApp.webView(controller.get());
        // The first load is the fixed local page, with the ipc bridge and the URL-keeping client
        // attached.
        assertEquals("http://tauri.localhost/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("ipc") instanceof Ipc);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof RustWebViewClient);
        // Cookies are accepted, and the third-party cookie setting was applied to this very
        // WebView.
        assertTrue(cookies.acceptCookie());
        assertSame(webView, cookies.thirdPartyFor);
        controller.pause().stop();
        // After pause and stop, the cookie store has been flushed twice.
        assertEquals(2, cookies.flushes);
    }

    @Test
    public void backPressRunsTheNativeBackScript() {
        MainActivity activity = TestApp.launch(null).get();
        // Back is handed to the page as a script instead of closing the activity, so the activity
        // is not finishing afterwards.
        activity.getOnBackPressedDispatcher().onBackPressed();
        String script = shadowOf(TestApp.webView(activity)).getLastEvaluatedJavascript();
        assertTrue(script.contains("__DICTATOR_HANDLE_NATIVE_BACK__"));
        assertTrue(script.contains("dictator:native-back"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sharedImageReachesThePageAtLaunchAndThroughNewIntents() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image("a.png")));
        // Sharing resolves to MainActivity with singleTask launch, so a share while it runs
        // arrives as a new intent rather than a second activity.
        ResolveInfo target = TestApp.app().getPackageManager().resolveActivity(send.setPackage(TestApp.app().getPackageName()), 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);

        ActivityController<MainActivity> controller = TestApp.launch(send);
        WebView webView = TestApp.webView(controller.get());
        // Runs the main looper 400 ms ahead so the share queued at launch has been sent.
        TestApp.idleFor(400);
        JSONObject detail = sharedDetail(webView);
        assertEquals("image/png", detail.getString("mimeType"));
        assertArrayEquals(IMAGE, Base64.decode(detail.getString("data"), Base64.NO_WRAP));
        // The id ends in a dash and the byte count, 7 here.
        assertTrue(detail.getString("id").endsWith("-" + IMAGE.length));

        // Stamps the WebView so the next share script can be told apart from the first.
        webView.evaluateJavascript("mark", null);
        // The second stream does not exist; the readable file's bytes still reach the page.
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.fromFile(image("b.png")), Uri.parse("file:///missing.png")));
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        TestApp.idleFor(0);
        assertArrayEquals(IMAGE, Base64.decode(sharedDetail(webView).getString("data"), Base64.NO_WRAP));
    }

    @Test
    public void shareIsSentAgainWhileTheAttemptIsBelowFourAndWaitsForAWebViewUpToAttemptEight() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch(null);
        WebView webView = TestApp.webView(controller.get());
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image("a.png")));
        controller.newIntent(send);
        // With the WebView in place, the share script is evaluated five times within five seconds.
        assertEquals(5, sendsWithin(webView, 5000));

        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Taking the WebView out of the content view leaves the sends nothing to find, so later
        // attempts keep waiting.
        content.removeAllViews();
        controller.newIntent(send);
        TestApp.idleFor(3000);
        content.addView(webView);
        // After 3000 ms without it, one more send happens once it is back, and no more follow.
        assertEquals("attempt 8 finds the WebView and is the last", 1, sendsWithin(webView, 3000));

        content.removeAllViews();
        controller.newIntent(send);
        // After 3300 ms the attempts have run out, so putting the WebView back brings nothing.
        TestApp.idleFor(3300);
        content.addView(webView);
        assertEquals(0, sendsWithin(webView, 3000));
    }

    @Test
    public void shareTypeFallsBackToTheResolverThenJpegAndOnlyReadableImagesAreSent() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch(null);
        WebView webView = TestApp.webView(controller.get());
        Uri content = FileProvider.getUriForFile(TestApp.app(), "com.melririo.dictator.mobile.fileprovider", image("c.webp"));
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, content));
        // The intent has no type, so the content resolver's type for the .webp file is used.
        TestApp.idleFor(0);
        assertEquals("image/webp", sharedDetail(webView).getString("mimeType"));

        // A file URI with no extension and no type falls back to image/jpeg.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image("d"))));
        TestApp.idleFor(0);
        assertEquals("image/jpeg", sharedDetail(webView).getString("mimeType"));

        // Lets the repeated sends of the earlier shares end before counting.
        TestApp.idleFor(5000);
        webView.evaluateJavascript("mark", null);
        // A non-image type, an unreadable file and a share without a stream each send nothing.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image("e.txt"))));
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///missing.png")));
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png"));
        assertEquals(0, sendsWithin(webView, 1000));
    }

    @Test
    public void pageMessagesReachTheNativeCoreWithTheCurrentUrl() {
        WebView webView = TestApp.webView(TestApp.launch(null).get());
        Ipc ipc = (Ipc) shadowOf(webView).getJavascriptInterface("ipc");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Ipc prints each message to standard output, so capturing it shows the URL that went with
        // the message; the finally restores System.out even when a call fails.
        System.setOut(new PrintStream(printed, true));
        try {
            ipc.postMessage("hello");
            // onPageStarted updates the client's URL, so later messages carry the new page.
            shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://tauri.localhost/settings", null);
            // A null message prints nothing, as the expected output shows.
            ipc.postMessage(null);
            ipc.postMessage("{\"cmd\":\"save\"}");
        } finally {
            System.setOut(out);
        }
        assertEquals("ipc http://tauri.localhost/ hello\nipc http://tauri.localhost/settings {\"cmd\":\"save\"}\n", printed.toString());
    }

    @Test
    public void oauthOpensOnlyHttpUrlsInACustomTab() {
        ActivityController<MainActivity> controller = TestApp.launch(null);
        MainActivity activity = controller.get();
        // Only http and https URLs open; the call returns whether a tab was started.
        assertTrue(MainActivity.openOAuthSessionFromRust("https://auth.example/login?state=1"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://auth.example/login?state=1"), tab.getData());
        // The custom tab extras are title shown, a session present, share state 0, and an
        // Accept-Language header from the default locale.
        assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(0, tab.getIntExtra("androidx.browser.customtabs.extra.SHARE_STATE", -1));
        assertEquals(Locale.getDefault().toLanguageTag(), tab.getBundleExtra("com.android.browser.headers").getString("Accept-Language"));

        assertFalse(MainActivity.openOAuthSessionFromRust("ftp://files.example/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().stop().destroy();
        // With the activity destroyed there is nothing to start the tab from, so the call reports
        // false.
        assertFalse(MainActivity.openOAuthSessionFromRust("https://auth.example/login"));
    }

    private static File image(String name) throws Exception {
        File file = new File(TestApp.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(IMAGE);
        }
        return file;
    }

    private static JSONObject sharedDetail(WebView webView) throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("new CustomEvent('dictator:ocr-share', { detail: detail })"));
        // The detail JSON sits between "var detail = " and the next semicolon and newline in the
        // script.
        int start = script.indexOf("var detail = ") + "var detail = ".length();
        return new JSONObject(script.substring(start, script.indexOf(";\n", start)));
    }

    /** Counts the scripts that reach the WebView within the given time, in 100 ms steps. */
    private static int sendsWithin(WebView webView, long millis) {
        int sends = 0;
        // Checks at 0 ms and then every 100 ms up to millis, so 5000 ms gives 51 checks.
        for (long elapsed = 0; elapsed <= millis; elapsed += 100) {
            TestApp.idleFor(elapsed == 0 ? 0 : 100);
            // Any script other than the mark counts as one send, and the mark is set again so the
            // next send is seen separately; several sends within one 100 ms step count as one.
            if (!"mark".equals(shadowOf(webView).getLastEvaluatedJavascript())) {
                sends++;
                webView.evaluateJavascript("mark", null);
            }
        }
        return sends;
    }
}
