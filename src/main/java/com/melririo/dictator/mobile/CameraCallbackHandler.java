/*
 * Receives the results of a CameraCapture's two activity-result launchers: kind 0 handles the
 * camera permission answer, and any other kind handles the picture-taking answer. Each branch
 * reads and clears its request slot (permissionRequest or pendingRequest) under the capture's
 * monitor, then finishes the request outside the lock. A successful capture is handed to a
 * CameraImageTask on a new thread, and that task completes the request.
 */
package com.melririo.dictator.mobile;

import androidx.activity.result.ActivityResultCallback;

import org.json.JSONObject;

public final class CameraCallbackHandler implements ActivityResultCallback {
   public final int kind;
   public final CameraCapture capture;

   public CameraCallbackHandler(CameraCapture capture, int kind) {
      this.kind = kind;
      this.capture = capture;
   }

   @Override
   public final void onActivityResult(Object result) {
      try {
         switch(this.kind) {
         case 0: {
            // Result of the camera permission request
            CameraCapture capture = this.capture;
            // The result is unboxed from Boolean, so a null or non-Boolean result throws here.
            boolean granted = (Boolean)result;
            CameraCapture.Request request;
            // Take and clear the request waiting for permission under the lock, so each request is
            // completed at most once.
            synchronized(capture) {
               request = capture.permissionRequest;
               capture.permissionRequest = null;
            }

            if (request != null) {
               // Expiry is checked first, so an expired request completes with its stored result
               // whatever the permission answer was.
               if (request.expired) {
                  capture.complete(request, request.result);
               } else if (granted) {
                  capture.capture(request);
               } else {
                  capture.complete(request, CameraCapture.Companion.errorJson("permission_denied", "Camera permission denied"));
               }
            }
            return;
         }
         default: {
            // Result of the picture capture
            CameraCapture capture = this.capture;
            boolean success = (Boolean)result;
            CameraCapture.Request request;
            synchronized(capture) {
               request = capture.pendingRequest;
               capture.pendingRequest = null;
            }

            if (request != null) {
               if (request.expired) {
                  capture.complete(request, request.result);
               } else if (!success) {
                  // A declined or cancelled capture completes as {"status":"cancelled"}, not as an
                  // error.
                  String cancelled = new JSONObject().put("status", "cancelled").toString();
                  capture.complete(request, cancelled);
               } else {
                  // Decoding and re-encoding the photo is kept off the callback's thread.
                  new Thread(new CameraImageTask(capture, request, 1), "dictator-camera-normalize").start();
               }
            }
            return;
         }
         }
      } catch (Throwable e) {
         // The original throwable escapes unwrapped, including a checked JSONException from
         // JSONObject.put.
         throw rethrow(e);
      }
   }

   // Rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original object is thrown as is without a checked throws
      // clause; the RuntimeException return type only lets callers write throw.
      throw (T)thrown;
   }
}
