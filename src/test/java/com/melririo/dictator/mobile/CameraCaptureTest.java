/*
 * Drives CameraCapture through MainActivity's static entry points the way the native core does.
 * Each capture runs on a worker thread and blocks while the main looper starts the permission
 * request or the camera intent, which the test answers through the shadow activity. Results come
 * back as JSON strings with a status or an errorCode. Other tests call the normalizing task,
 * complete and rotateBitmap directly on a bare request to check scaling, timeouts, temp-file
 * cleanup and EXIF turning.
 */
package com.melririo.dictator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 5 and 6: the camera for the native core, which calls it off the main thread. */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    @After
    public void clearFileProviderCache() throws Exception {
        TestApp.clearFileProviderCache();
    }

    @Test
    public void photoComesBackTurnedScaledAndAsJpeg() throws Exception {
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = TestApp.launch(null).get();
        FutureTask<String> capture = captureOffMainThread();
        // The camera intent carries the file the photo must be written to; the test plays the
        // camera app by writing that file itself.
        Intent camera = awaitStarted(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.melririo.dictator.mobile.fileprovider", output.getAuthority());
        File photo = new File(activity.getCacheDir(), output.getLastPathSegment());
        // A 3000 by 2000 picture tagged orientation 6 turns into 2000 by 3000. Scaling the longest
        // side to 2560 gives a width of 2000 * 2560 / 3000 = 1706.67, rounded to 1707.
        writeJpeg(photo, 3000, 2000, 6);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        JSONObject result = new JSONObject(TestApp.await(capture));
        assertEquals("ok", result.getString("status"));
        assertEquals("image/jpeg", result.getString("mimeType"));
        assertEquals(1707, result.getInt("width"));
        assertEquals(2560, result.getInt("height"));
        // The width is read back from the written file, so the JSON matches the stored image and
        // not only a computed size.
        assertEquals(1707, decodeBounds(new File(result.getString("path"))).outWidth);
        // The camera's source file is gone once the normalized copy exists.
        assertFalse(photo.exists());
    }

    @Test
    public void cameraPermissionIsAskedAndItsAnswerFollowed() throws Exception {
        MainActivity activity = TestApp.launch(null).get();
        // Nothing has been granted yet, so the first capture has to ask for the permission before
        // it can start the camera.
        assertFalse(MainActivity.hasCameraPermissionFromRust());
        FutureTask<String> capture = captureOffMainThread();
        answerCameraPermission(activity, awaitStarted(activity, PackageManager.ACTION_REQUEST_PERMISSIONS), PackageManager.PERMISSION_DENIED);
        assertEquals("permission_denied", new JSONObject(TestApp.await(capture)).getString("errorCode"));

        capture = captureOffMainThread();
        Intent request = awaitStarted(activity, PackageManager.ACTION_REQUEST_PERMISSIONS);
        // The grant is recorded before the answer, so hasCameraPermissionFromRust already reports
        // true while the request is still open.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(MainActivity.hasCameraPermissionFromRust());
        answerCameraPermission(activity, request, PackageManager.PERMISSION_GRANTED);
        Intent camera = awaitStarted(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = new File(activity.getCacheDir(), camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment());
        // The target file exists before the camera app runs, and a cancelled capture deletes it
        // again.
        assertTrue(photo.exists());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", new JSONObject(TestApp.await(capture)).getString("status"));
        assertFalse(photo.exists());
    }

    @Test
    public void capturesThatCannotRunGetTheirErrors() throws Exception {
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = TestApp.launch(null);
        // Called straight from the test's main thread, the capture refuses to block the thread
        // that must run the camera and errors at once.
        assertEquals("camera_thread_error", new JSONObject(MainActivity.capturePhotoFromRust()).getString("errorCode"));

        FutureTask<String> waiting = captureOffMainThread();
        awaitStarted(controller.get(), MediaStore.ACTION_IMAGE_CAPTURE);
        // A second capture while the first still waits for the camera is turned away instead of
        // queued.
        assertEquals("camera_busy", new JSONObject(TestApp.await(captureOffMainThread())).getString("errorCode"));
        // Destroying the activity ends the waiting capture as cancelled, and captures after that
        // find no activity to run in.
        controller.pause().stop().destroy();
        assertEquals("cancelled", new JSONObject(TestApp.await(waiting)).getString("status"));
        assertEquals("camera_activity_missing", new JSONObject(TestApp.await(captureOffMainThread())).getString("errorCode"));
    }

    @Test
    public void emptyPhotoIsAnErrorAndTheLongestSideIsAtMost2560() throws Exception {
        CameraCapture capture = new CameraCapture(Robolectric.buildActivity(MainActivity.class).get());
        // A zero width leaves the temp file empty, which the normalizing step reports as an empty
        // photo.
        assertEquals("camera_empty_photo", new JSONObject(normalize(capture, 0, 0)).getString("errorCode"));
        // A longest side of exactly 2560 stays as it is.
        JSONObject kept = new JSONObject(normalize(capture, 2560, 40));
        assertEquals(2560, kept.getInt("width"));
        assertEquals(40, kept.getInt("height"));
        // 6000 by 400 scales by 2560 / 6000, so the height becomes 400 * 2560 / 6000 = 170.67,
        // rounded to 171.
        JSONObject scaled = new JSONObject(normalize(capture, 6000, 400));
        assertEquals(2560, scaled.getInt("width"));
        assertEquals(171, scaled.getInt("height"));
    }

    @Test
    public void completeKeepsAnExpiredRequestsTimeoutAndDropsTheTempFileOfAFailure() throws Exception {
        CameraCapture capture = new CameraCapture(Robolectric.buildActivity(MainActivity.class).get());
        String ok = new JSONObject().put("status", "ok").toString();
        CameraCapture.Request expired = request(capture);
        // Marks the request as past its time limit. complete then stores the timeout error in
        // place of the given ok result and still releases the latch.
        expired.expired = true;
        capture.complete(expired, ok);
        assertEquals("camera_timeout", new JSONObject(expired.result).getString("errorCode"));
        assertEquals(0, expired.latch.getCount());

        CameraCapture.Request failed = request(capture);
        File temp = failed.sourceFile;
        // A failed result deletes the request's source file.
        capture.complete(failed, CameraCapture.Companion.errorJson("camera_unavailable", "no camera"));
        assertFalse(temp.exists());

        CameraCapture.Request done = request(capture);
        capture.complete(done, ok);
        // A success leaves the source file in place, and a later completion of the same request
        // does not overwrite the first result.
        assertTrue(done.sourceFile.exists());
        capture.complete(done, CameraCapture.Companion.errorJson("camera_unavailable", "late"));
        assertEquals(ok, done.result);
    }

    @Test
    public void rotateBitmapTurnsAndMirrorsByExifOrientation() throws Exception {
        // Where the top left pixel of a 3x2 picture ends up, {width, height, x, y}, for orientations 2 to 8.
        int[][] expected = {{3, 2, 2, 0}, {3, 2, 2, 1}, {3, 2, 0, 1}, {2, 3, 0, 0}, {2, 3, 1, 0}, {2, 3, 1, 2}, {2, 3, 0, 2}};
        File file = new File(TestApp.app().getCacheDir(), "exif.jpg");
        Bitmap source = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        for (int orientation = 1; orientation <= 8; orientation++) {
            writeJpeg(file, 3, 2, orientation);
            // rotateBitmap reads the orientation tag from the file and returns a new bitmap,
            // except for orientation 1, where the source itself comes back.
            Bitmap turned = CameraCapture.rotateBitmap(source, file);
            if (orientation == 1) {
                assertSame(source, turned);
                continue;
            }
            // Robolectric's bitmaps keep the matrix they were drawn with, not the pixels.
            Matrix matrix = shadowOf(turned).getCreatedFromMatrix();
            RectF bounds = new RectF(0, 0, 3, 2);
            // Maps the source bounds and the centre of the top-left pixel through the matrix;
            // subtracting the new left and top gives the pixel's place in the turned picture. For
            // orientation 6 the bounds become 2 by 3 and the corner lands at x 1, y 0, a quarter
            // turn clockwise.
            matrix.mapRect(bounds);
            float[] corner = {0.5f, 0.5f};
            matrix.mapPoints(corner);
            int[] want = expected[orientation - 2];
            String at = "orientation " + orientation;
            assertEquals(at, want[0], turned.getWidth());
            assertEquals(at, want[1], turned.getHeight());
            assertEquals(at, want[2], (int) (corner[0] - bounds.left));
            assertEquals(at, want[3], (int) (corner[1] - bounds.top));
        }
        // A file that cannot be read leaves the bitmap untouched.
        assertSame(source, CameraCapture.rotateBitmap(source, new File("/missing.jpg")));
    }

    private static CameraCapture.Request request(CameraCapture capture) throws Exception {
        CameraCapture.Request request = new CameraCapture.Request();
        request.sourceFile = File.createTempFile("dictator-camera-", ".jpg", TestApp.app().getCacheDir());
        // Makes the bare request the capture's active one, so complete and the image task act on
        // it.
        capture.activeRequest = request;
        return request;
    }

    /** Runs the normalizing step on a photo of the given size (0 for an empty file). */
    private static String normalize(CameraCapture capture, int width, int height) throws Exception {
        CameraCapture.Request request = request(capture);
        if (width > 0) {
            // Orientation 1 keeps the picture upright, so only the scaling is measured.
            writeJpeg(request.sourceFile, width, height, 1);
        }
        // Runs the task synchronously on the test thread; it leaves its JSON in request.result.
        new CameraImageTask(capture, request, 1).run();
        return request.result;
    }

    private static void writeJpeg(File file, int width, int height, int orientation) throws Exception {
        // A plain gray picture; only its size and orientation tag matter.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation goes in as an EXIF tag on the finished file, after compressing.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    private static BitmapFactory.Options decodeBounds(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, filling outWidth and outHeight without loading pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        return bounds;
    }

    private static FutureTask<String> captureOffMainThread() {
        // The capture blocks until the camera answers, so it must run off the main thread while
        // the test keeps idling the main looper.
        return TestApp.offMainThread(MainActivity::capturePhotoFromRust);
    }

    /** Waits for the activity to start an intent with the action for a result, passing over others. */
    private static Intent awaitStarted(MainActivity activity, String action) throws Exception {
        // Up to 1000 rounds of 10 ms, about ten seconds, before giving up.
        for (int i = 0; i < 1000; i++) {
            // The worker thread posts its request to the main looper, which only runs when the
            // test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes the next started intent off the queue, so intents with other actions
            // are consumed and dropped.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && action.equals(started.intent.getAction())) {
                return started.intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not started: " + action);
    }

    /** Answers the permission request as the system does, through the activity's result. */
    private static void answerCameraPermission(MainActivity activity, Intent request, int grant) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The request must name the camera first; the answer echoes the names with one result for
        // each.
        assertEquals(Manifest.permission.CAMERA, names[0]);
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant});
        // Delivered as the result of the request intent, which is how the activity learns the
        // choice.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }
}
