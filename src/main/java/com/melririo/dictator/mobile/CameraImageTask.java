/*
 * Carries a CameraCapture request through one step on a background thread. Kind 0 starts a
 * capture, or, without camera permission, parks the request in permissionRequest and launches the
 * prompt, whose answer CameraCallbackHandler kind 0 handles. Any other kind normalizes the photo
 * in request.sourceFile: subsampled decode, rotation by CameraCapture.rotateBitmap, downscale to a
 * 2560 px longest side, then a quality-92 JPEG in the cache directory. Each path of that branch
 * ends in capture.complete, with ok JSON, an error JSON or the stored result of an expired
 * request.
 */
package com.melririo.dictator.mobile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.io.CloseableKt;

import org.json.JSONObject;

public final class CameraImageTask implements Runnable {
   public final int kind;
   public final CameraCapture capture;
   public final CameraCapture.Request request;

   public CameraImageTask(CameraCapture capture, CameraCapture.Request request, int kind) {
      this.kind = kind;
      this.capture = capture;
      this.request = request;
   }

   @Override
   public final void run() {
      CameraCapture capture = this.capture;
      CameraCapture.Request request = this.request;
      switch(this.kind) {
      case 0:
         if (ContextCompat.checkSelfPermission(capture.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            capture.capture(request);
         } else {
            synchronized(capture) {
               // The request is parked only while it is still the active one, so a superseded
               // request is not stored; the prompt is launched either way.
               if (capture.activeRequest == request) {
                  capture.permissionRequest = request;
               }
            }
            capture.permissionLauncher.launch(Manifest.permission.CAMERA);
         }
         return;
      default:
         if (request.expired) {
            capture.complete(request, request.result);
            return;
         }

         File source = request.sourceFile;
         // A missing, non-regular or zero-length source completes with camera_empty_photo.
         if (source != null && source.isFile() && source.length() != 0L) {
            try {
               BitmapFactory.Options bounds = new BitmapFactory.Options();
               // A bounds-only decode reads the dimensions without allocating pixels; non-positive
               // dimensions mean the file could not be read as an image.
               bounds.inJustDecodeBounds = true;
               BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
               if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                  throw new IllegalStateException("Could not read camera image dimensions");
               }

               // Double the sample size until the decoded image fits within 5120 px
               int sampleSize = 1;
               // Integer division per step; for 12000x9000, sample 1 gives 12000 and 2 gives 6000,
               // both over 5120, and 4 gives 3000, so decoding runs at sample size 4.
               while(Math.max(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > 5120) {
                  sampleSize *= 2;
               }

               BitmapFactory.Options options = new BitmapFactory.Options();
               options.inSampleSize = sampleSize;
               options.inPreferredConfig = Bitmap.Config.ARGB_8888;
               Bitmap decoded = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
               if (decoded == null) {
                  throw new IllegalStateException("Could not decode camera image");
               }

               Bitmap rotated = CameraCapture.rotateBitmap(decoded, source);
               // The same object returned means no rotation was applied, so the decoded bitmap
               // must not be recycled in that case.
               if (rotated != decoded) {
                  decoded.recycle();
               }

               // Scale down so the longest side is at most 2560 px
               int longest = Math.max(rotated.getWidth(), rotated.getHeight());
               Bitmap scaled;
               if (longest <= 2560) {
                  scaled = rotated;
               } else {
                  // For a 3000x2250 bitmap the scale is 2560/3000, giving 2560x1920; clamping to 1
                  // keeps a very thin image from shrinking to zero pixels.
                  float scale = 2560.0F / longest;
                  float width = rotated.getWidth() * scale;
                  // A NaN here throws IllegalArgumentException, which the catch below reports as
                  // camera_processing_failed.
                  if (Float.isNaN(width)) {
                     throw new IllegalArgumentException("Cannot round NaN value.");
                  }

                  int targetWidth = Math.round(width);
                  if (targetWidth < 1) {
                     targetWidth = 1;
                  }

                  float height = rotated.getHeight() * scale;
                  if (Float.isNaN(height)) {
                     throw new IllegalArgumentException("Cannot round NaN value.");
                  }

                  int targetHeight = Math.round(height);
                  if (targetHeight < 1) {
                     targetHeight = 1;
                  }

                  scaled = Bitmap.createScaledBitmap(rotated, targetWidth, targetHeight, true);
               }

               if (scaled != rotated) {
                  rotated.recycle();
               }

               File output = File.createTempFile("dictator-camera-normalized-", ".jpg", capture.activity.getCacheDir());
               FileOutputStream stream = new FileOutputStream(output);
               try {
                  // On failure the stream is closed with any close error kept as suppressed on e,
                  // and e goes to the outer catch.
                  if (!scaled.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                     throw new IllegalStateException("Could not encode camera image");
                  }
               } catch (Throwable e) {
                  CloseableKt.closeFinally(stream, e);
                  throw e;
               }

               stream.close();
               int outputWidth = scaled.getWidth();
               int outputHeight = scaled.getHeight();
               scaled.recycle();
               // The source photo is deleted only after the JPEG is fully written, so an earlier
               // failure leaves it in place.
               source.delete();
               request.sourceFile = null;
               // The request can expire during the slow decode and encode, so expiry is checked
               // again and the new JPEG is discarded.
               if (request.expired) {
                  output.delete();
                  capture.complete(request, request.result);
                  return;
               }

               // Reports the JPEG's path and the dimensions actually written, after rotation and
               // scaling.
               String json = new JSONObject().put("status", "ok").put("path", output.getAbsolutePath()).put("mimeType", "image/jpeg").put("width", outputWidth).put("height", outputHeight).toString();
               capture.complete(request, json);
               return;
            } catch (Throwable e) {
               String message = e.getMessage();
               if (message == null) {
                  message = "Could not process photo";
               }

               capture.complete(request, CameraCapture.Companion.errorJson("camera_processing_failed", message));
            }
         } else {
            capture.complete(request, CameraCapture.Companion.errorJson("camera_empty_photo", "Camera returned an empty photo"));
         }
         return;
      }
   }
}
