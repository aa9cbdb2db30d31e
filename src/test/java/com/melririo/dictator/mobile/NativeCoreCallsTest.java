/*
 * Calls MainActivity's static entry points the way the native core does and checks the result JSON
 * and the intents they start. These cover gallery saves through MediaStore, file and text shares
 * through a chooser, microphone permission, the app settings screen, permission checks and the
 * user agent. Each call acts on the launched activity, and some report an error once it is
 * destroyed.
 */
package com.melririo.dictator.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 7, 8, 9, 11, 12, 14 and 15: what the native core asks of the started app. */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreCallsTest {

    @After
    public void clearFileProviderCache() throws Exception {
        TestApp.clearFileProviderCache();
    }

    @Test
    public void pngIsSavedToTheGalleryUnderPicturesSubdir() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch(null);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10};
        // An empty subfolder name saves under Pictures/Dictator.
        JSONObject saved = new JSONObject(MainActivity.savePngToGalleryFromRust(png, "scan.png", ""));
        assertTrue(saved.getBoolean("ok"));
        // bytes reports the count written, 6 here, and path is the content URI of the new row.
        assertEquals(png.length, saved.getInt("bytes"));
        Uri uri = Uri.parse(saved.getString("path"));
        try (InputStream in = TestApp.app().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
        // Any trailing slash on RELATIVE_PATH is stripped before comparing.
        assertEquals("Pictures/Dictator", column(uri, MediaStore.Images.Media.RELATIVE_PATH).replaceAll("/$", ""));
        // IS_PENDING of 0 means the save was finished.
        assertEquals("0", column(uri, MediaStore.Images.Media.IS_PENDING));

        Uri other = Uri.parse(new JSONObject(MainActivity.savePngToGalleryFromRust(png, "b.png", "Scans")).getString("path"));
        assertEquals("Pictures/Scans", column(other, MediaStore.Images.Media.RELATIVE_PATH).replaceAll("/$", ""));
        controller.pause().stop().destroy();
        // After destroy there is no activity, and the call returns ok false with this message
        // instead of throwing.
        JSONObject missing = new JSONObject(MainActivity.savePngToGalleryFromRust(png, "c.png", ""));
        assertFalse(missing.getBoolean("ok"));
        assertEquals("No active Android activity for gallery save", missing.getString("error"));
    }

    @Test
    public void fileIsSharedThroughTheChooserWithAFileProviderUri() throws Exception {
        MainActivity activity = TestApp.launch(null).get();
        File file = new File(activity.getCacheDir(), "scan.JPG");
        assertTrue(file.createNewFile());
        // Shared from a worker thread, as the native core does; the JSON names the intent method
        // used.
        JSONObject shared = new JSONObject(TestApp.await(TestApp.offMainThread(() -> MainActivity.shareFileFromRust(file.getPath(), "Scan", "from Dictator"))));
        assertTrue(shared.getBoolean("ok"));
        assertEquals("android-intent", shared.getString("method"));
        Intent send = chosen(activity, "Scan");
        // The .JPG extension is matched regardless of case.
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A cache file becomes a FileProvider URI under its cache root.
        assertEquals("content://com.melririo.dictator.mobile.fileprovider/cache/scan.JPG", stream.toString());
        // Read permission on the URI goes to the receiving app.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("from Dictator", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Scan", send.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void sharedFileTypeGoesByExtensionAndAMissingFileIsNamed() throws Exception {
        MainActivity activity = TestApp.launch(null).get();
        File file = new File(activity.getFilesDir(), "notes.bin");
        assertTrue(file.createNewFile());
        // With null title and text, the chooser falls back to the title Dictator and no EXTRA_TEXT
        // is added.
        MainActivity.shareFileFromRust(file.getPath(), null, null);
        Intent send = chosen(activity, "Dictator");
        // An unknown extension gives application/octet-stream.
        assertEquals("application/octet-stream", send.getType());
        assertFalse(send.hasExtra(Intent.EXTRA_TEXT));

        // A missing file is reported by its path, and nothing is started.
        JSONObject missing = new JSONObject(MainActivity.shareFileFromRust("/missing/scan.png", "t", "x"));
        assertFalse(missing.getBoolean("ok"));
        assertEquals("Share file not found: /missing/scan.png", missing.getString("error"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textAndUrlAreSharedJoinedAndNeitherIsAnError() throws Exception {
        MainActivity activity = TestApp.launch(null).get();
        // The first two arguments are joined by a newline; a blank third argument leaves the
        // chooser title at Dictator.
        assertTrue(new JSONObject(MainActivity.shareTextFromRust("Notes", "https://d.example/n/1", " ")).getBoolean("ok"));
        Intent send = chosen(activity, "Dictator");
        assertEquals("text/plain", send.getType());
        assertEquals("Notes\nhttps://d.example/n/1", send.getStringExtra(Intent.EXTRA_TEXT));

        // Blank text with no URL is an error and starts nothing.
        JSONObject empty = new JSONObject(MainActivity.shareTextFromRust(" ", null, "t"));
        assertFalse(empty.getBoolean("ok"));
        assertEquals("No text or URL to share", empty.getString("error"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void microphonePermissionIsAskedUnlessGranted() {
        MainActivity activity = TestApp.launch(null).get();
        // hasMicrophonePermission is false until RECORD_AUDIO is granted; without it the call
        // requests only that permission.
        assertFalse(activity.hasMicrophonePermission());
        MainActivity.requestMicrophonePermissionFromRust();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        MainActivity granted = TestApp.launch(null).get();
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(granted.hasMicrophonePermission());
        MainActivity.requestMicrophonePermissionFromRust();
        // Once granted, no request is made.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void permissionSettingsOpenForThisApp() {
        MainActivity activity = TestApp.launch(null).get();
        activity.openAppPermissionSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.melririo.dictator.mobile"), settings.getData());
        // The settings intent carries the NEW_TASK flag.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void hasPermissionsOnlyWhenEveryOneIsGranted() {
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA);
        // One missing permission of the two is enough to report false.
        assertFalse(PermissionHelper.hasPermissions(TestApp.app(), both));
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionHelper.hasPermissions(TestApp.app(), both));
        // An empty list is true, with no context needed.
        assertTrue(PermissionHelper.hasPermissions(null, new String[0]));
    }

    @Test
    public void userAgentJoinsItsParts() {
        assertEquals("Tauri", Logger.Companion.userAgent());
        // The parts are joined by slashes behind Tauri; with none it is Tauri alone.
        assertEquals("Tauri/1.0/x", Logger.Companion.userAgent("1.0", "x"));
    }

    private static String column(Uri uri, String name) {
        // Reads one column from the first row; the cursor closes with the try.
        try (Cursor cursor = TestApp.app().getContentResolver().query(uri, new String[] {name}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** The intent that the chooser with this title wraps. */
    private static Intent chosen(MainActivity activity, String title) {
        // Pops the next started intent, so each call consumes one; the chooser's EXTRA_TITLE must
        // match and the wrapped intent must be a SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }
}
