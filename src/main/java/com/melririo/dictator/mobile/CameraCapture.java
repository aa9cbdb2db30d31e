/*
 * Runs camera captures for MainActivity and hands each JSON result to a thread waiting on the
 * request's latch. The constructor registers a permission launcher and a take-picture launcher,
 * each reporting to a CameraCallbackHandler with index 0 or 1. capture makes a cache file, shares
 * it through a FileProvider URI and launches the camera. complete then finishes the request once,
 * clears whichever of the pending, active and permission slots hold it, and releases the latch.
 * rotateBitmap turns a decoded photo upright from its EXIF orientation tag.
 */
package com.melririo.dictator.mobile;

import hashing.Hashing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import kotlin.Result.Failure;
import kotlin.jvm.internal.Intrinsics;

public final class CameraCapture {
    public final MainActivity activity;
    public final ActivityResultLauncher permissionLauncher;
    public final ActivityResultLauncher cameraLauncher;
    /**
     * Set by capture just before the camera launches, and cleared by complete when it finishes
     * that same request.
     */
    public volatile Request pendingRequest;
    /**
     * Only the request stored here can be launched or completed; capture and complete check it by
     * identity under the instance lock.
     */
    public volatile Request activeRequest;
    public volatile Request permissionRequest;

    public CameraCapture(MainActivity activity) {
        this.activity = activity;
        
        // Both launchers are created here because registerForActivityResult must be called before
        // the activity starts.
        this.permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new CameraCallbackHandler(this, 0));
        this.cameraLauncher = activity.registerForActivityResult(new ActivityResultContracts.TakePicture(), new CameraCallbackHandler(this, 1));
    }

    /**
     * A request that is not active is ignored: the method returns at once and leaves that
     * request's latch untouched. So after one call finishes a request, any later call for it does
     * nothing.
     */
    public final void complete(Request request, String result) {
        synchronized(this) {
            if (this.activeRequest != request) {
                return;
            } else {
                this.activeRequest = null;
                if (this.permissionRequest == request) {
                    this.permissionRequest = null;
                }

                if (this.pendingRequest == request) {
                   this.pendingRequest = null;
                }

                // An expired request keeps its stored result, by default the camera_timeout error
                // set in Request, and drops the incoming one.
                if (request.expired) {
                    result = request.result;
                }
                Intrinsics.checkNotNullParameter(result, "<set-?>");
                request.result = result;
                
            }
        }

        // Any result without the exact text "status":"ok" (no spaces) counts as a failure, so the
        // photo file is deleted and sourceFile is cleared. This runs outside the lock.
        if (!result.contains("\"status\":\"ok\"")) {
            File file = request.sourceFile;
            if (file != null) {
                file.delete();
            }

            request.sourceFile = null;
        }

        // The latch starts at 1, so this single countDown releases every waiter.
        request.latch.countDown();
    }

    /**
     * Expects the request to be the active one already. If it is not, or it has expired, the file
     * is removed and complete is called with the request's own result.
     */
    public final void capture(Request request) {
        try {
            // The URI authority is the package name plus ".fileprovider"; getUriForFile throws if
            // no provider declares that authority, which lands in the catch below.
            File tempFile = File.createTempFile("dictator-camera-", ".jpg", this.activity.getCacheDir());
            request.sourceFile = tempFile;
            Uri uri = FileProvider.getUriForFile(
                activity,
                this.activity.getPackageName() + ".fileprovider",
                tempFile
            );
            Intrinsics.checkNotNullExpressionValue(uri, "getUriForFile(...)");
            // Checked again under the lock because the request may have expired or been replaced
            // while the file was being created.
            synchronized (this) {
                if (this.activeRequest != request || request.expired) {
                    tempFile.delete();
                    request.sourceFile = null;
                    this.complete(request, request.result);
                    return;
                }

                this.pendingRequest = request;
            }

            // Called outside the lock; the outcome arrives later through the handler registered
            // with index 1.
            this.cameraLauncher.launch(uri);
        } catch (Throwable throwable) {
            // Any failure completes the request with a camera_unavailable error, using the
            // exception message when there is one.
            String message = throwable.getMessage();
            this.complete(request, Companion.errorJson("camera_unavailable", message == null ? "Camera is unavailable" : message));
            return;
        }

    }

    /**
     * Reads the EXIF orientation of imageFile and returns a transformed copy of source, or source
     * itself when no transform applies.
     */
    public static Bitmap rotateBitmap(Bitmap source, File imageFile) {
        Object orientationResult;
        try {
            orientationResult = (new ExifInterface(imageFile.getAbsolutePath())).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Throwable throwable){
            orientationResult = new Failure(throwable);
        }
        
        // A failed EXIF read is stored as a Failure and treated as normal orientation.
        final int orientation = orientationResult instanceof Failure ? ExifInterface.ORIENTATION_NORMAL : (Integer)orientationResult;
        
        final var matrix = new Matrix();
        // Rotations turn the bitmap, flips mirror it, and transpose and transverse rotate, then
        // mirror horizontally.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180: {
            matrix.setRotate(180.0F);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                matrix.setRotate(90.0F);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                matrix.setRotate(-90.0F);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                matrix.setScale(-1.0F, 1.0F);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                matrix.setScale(1.0F, -1.0F);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                matrix.setRotate(90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                matrix.setRotate(-90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            }
            // Normal orientation, an unreadable tag and unknown values return the source bitmap
            // itself.
            default: {
                return source;
            }
        }
        
        // Filtering is on. A 90 or -90 degree turn swaps the sides, so a 4000x3000 source becomes
        // 3000x4000.
        final var bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        return bitmap;
    }

    /**
     * Carries one capture: the latch a caller waits on, the JSON result, the photo file and an
     * expiry flag.
     */
    public static final class Request {
        public final CountDownLatch latch;
        public volatile String result;
        public volatile File sourceFile;
        public volatile boolean expired;

        public Request() {
            this.latch = new CountDownLatch(1);
            // Starts as a camera_timeout error, so an expired request reports a timeout unless its
            // result was changed first.
            this.result = CameraCapture.Companion.errorJson("camera_timeout", "Camera capture timed out");
            this.sourceFile = null;
            this.expired = false;
        }

        @Override
        public final int hashCode() {
            int hash = (Hashing.combine(this.latch.hashCode() * 31, this.result, 31) + (this.sourceFile == null ? 0 : this.sourceFile.hashCode())) * 31;
            return Boolean.hashCode(this.expired) + hash;
        }

        @Override
        public final boolean equals(Object o) {
            // Compares all four fields rather than identity; capture and complete use == to match
            // requests.
            if (this != o) {
                if (o instanceof Request) {
                    Request other = (Request)o;
                    if (Intrinsics.areEqual(latch, other.latch) && 
                        Intrinsics.areEqual(result, other.result) && 
                        Intrinsics.areEqual(sourceFile, other.sourceFile) && 
                        expired == other.expired) {
                        return true;
                    }
                }

                return false;
            }

            return true;
        }

        @Override
        public final String toString() {
            return "Request(latch=" + this.latch + ", result=" + this.result + ", sourceFile=" + this.sourceFile + ", expired=" + this.expired + ")";
        }
    }

    public static final class Companion {
        /**
         * Builds {"status":"error","errorCode":...,"message":...}, which complete treats as a
         * failure because it lacks "status":"ok".
         */
        public static final String errorJson(final String errorCode, final String message) {
            try {
                final var string = (new JSONObject())
                            .put("status", "error")
                            .put("errorCode", errorCode)
                            .put("message", message).toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                return string;
            } catch (Throwable thrown) {
                // The checked JSONException from put is rethrown here without being declared.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows the original throwable unchanged, without declaring it.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
