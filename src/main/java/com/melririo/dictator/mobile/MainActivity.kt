/*
 * Hosts a Tauri web UI and adds the Android-side services it needs: back-button routing, cookie
 * persistence, microphone and camera permission checks, incoming image shares, gallery saves,
 * share sheets and OAuth launches. The companion's static entry points find the live activity
 * through the volatile currentActivity, which onCreate and onResume set and onDestroy clears only
 * while it still points at that instance. Calls that need the UI thread are posted to it while the
 * caller blocks on a latch, and most results come back as JSON strings with an ok or status field.
 * Incoming shares are base64-encoded and injected into the first WebView found under the content
 * view, with delayed retries.
 */
package com.melririo.dictator.mobile

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONObject

/**
 * Extends the Tauri activity so the generated WebView lives in this activity's content view, where
 * findRustWebView searches for it.
 */
class MainActivity : TauriActivity() {
  /**
   * Created in onCreate after super.onCreate, so the static camera entry point and onDestroy must
   * check isInitialized before using it.
   */
  private lateinit var cameraCapture: CameraCapture

  override fun onCreate(savedInstanceState: Bundle?) {
    // Published before super.onCreate, so static callers can reach this instance while the rest of
    // setup is still running.
    currentActivity = this
    super.onCreate(savedInstanceState)

    cameraCapture = CameraCapture(this)

    WindowCompat.setDecorFitsSystemWindows(window, true)

    // Remote WebView debugging follows the manifest's debuggable flag, so it is on only for
    // debuggable builds.
    WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    configureAuthCookies()

    // The callback is always enabled, so system back never falls through to the default finish;
    // the page decides what back does.
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          val rustWebView = findRustWebView() ?: return
          // The script calls the page's handler if one is defined, otherwise it fires a DOM event.
          // Its return value is discarded, and if no WebView exists yet the press does nothing.
          rustWebView.evaluateJavascript(NATIVE_BACK_SCRIPT, JsResultIgnorer())
        }
      }
    )
    // A share can arrive in the launching intent, so it is handled here as well as in onNewIntent.
    handleIncomingOcrShare(intent)
  }

  override fun onDestroy() {
    // A capture thread may be blocked waiting on the active request, so it is handed a cancelled
    // result instead of waiting out the full timeout.
    if (::cameraCapture.isInitialized) {
      val request = cameraCapture.activeRequest
      if (request != null) {
        cameraCapture.complete(request, JSONObject().put("status", "cancelled").toString())
      }
    }
    // A newer instance may already have replaced the reference, and clearing it here would cut
    // that instance off from the static entry points.
    if (currentActivity === this) {
      currentActivity = null
    }
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent calls see this share and not the launching
    // one.
    setIntent(intent)
    handleIncomingOcrShare(intent)
  }

  override fun onResume() {
    currentActivity = this
    super.onResume()
  }

  override fun onPause() {
    // CookieManager keeps cookies in memory, and flush writes them to persistent storage so a
    // session survives the process being killed while paused or stopped.
    CookieManager.getInstance().flush()
    super.onPause()
  }

  override fun onStop() {
    CookieManager.getInstance().flush()
    super.onStop()
  }

  fun openAppPermissionSettings() {
    val intent =
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:$packageName")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
    startActivity(intent)
  }

  fun requestMicrophonePermission() {
    // Runs on the UI thread and does nothing if access is already granted; the system dialog
    // reports its outcome under MICROPHONE_PERMISSION_REQUEST.
    runOnUiThread {
      if (hasMicrophonePermission()) {
        return@runOnUiThread
      }
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_PERMISSION_REQUEST)
    }
  }

  fun hasMicrophonePermission(): Boolean =
    ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

  private fun configureAuthCookies() {
    val cookieManager = CookieManager.getInstance()
    cookieManager.setAcceptCookie(true)

    // Third-party cookies are set per WebView, so this needs the instance; if it is not attached
    // yet, a task is posted to the decor view's queue.
    val rustWebView = findRustWebView()
    if (rustWebView != null) {
      cookieManager.setAcceptThirdPartyCookies(rustWebView, true)
    } else {
      window.decorView.post(CustomTabsLauncherTask(this, cookieManager, 0))
    }
  }

  /**
   * Delivers a shared image to the page. Without a WebView it re-posts itself every 400 ms up to
   * attempt 8. With one, it injects the event and, for attempts 0 through 3, schedules another
   * task 600 ms later with the next attempt number. The payload object and its id stay the same
   * across every injection.
   */
  private fun dispatchOcrShareToWebView(payload: JSONObject, attempt: Int = 0) {
    if (attempt > MAX_OCR_SHARE_ATTEMPT) return

    val rustWebView = findRustWebView()
    if (rustWebView == null) {
      window.decorView.postDelayed(
        MainActivityTask(this, payload, attempt + 1, 0),
        OCR_SHARE_DISPATCH_RETRY_DELAY_MS
      )
      return
    }

    val payloadJson = payload.toString()
    val script = buildOcrShareEventScript(payloadJson)

    rustWebView.post(WebViewLoadTask(rustWebView, script, 0))
    if (attempt < DEFAULT_OCR_SHARE_RETRY_COUNT) {
      window.decorView.postDelayed(
        MainActivityTask(this, payload, attempt + 1, 1),
        OCR_SHARE_REDISPATCH_DELAY_MS
      )
    }
  }

  /**
   * Depth-first search in child order that returns the first WebView; recursion stops past 32
   * levels, so a deeper WebView is not found.
   */
  private fun findFirstWebView(view: View, depth: Int = 0): WebView? {
    if (depth > MAX_WEBVIEW_SEARCH_DEPTH) return null
    if (view is WebView) return view
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        val result = findFirstWebView(view.getChildAt(index), depth + 1)
        if (result != null) return result
      }
    }
    return null
  }

  private fun findRustWebView(): WebView? {
    val content = window.decorView.findViewById<ViewGroup>(android.R.id.content)
    return findFirstWebView(content)
  }

  @Suppress("DEPRECATION")
  private fun handleIncomingOcrShare(intent: Intent?) {
    // ACTION_SEND_MULTIPLE uses only the first stream, and any other action or a missing stream
    // ends handling quietly.
    val sharedIntent = intent ?: return
    val uri =
      when (sharedIntent.action) {
        Intent.ACTION_SEND ->
          sharedIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)

        Intent.ACTION_SEND_MULTIPLE ->
          sharedIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.firstOrNull()

        else -> null
      } ?: return

    val mimeType = sharedIntent.type ?: contentResolver.getType(uri) ?: "image/jpeg"
    if (!mimeType.startsWith("image/")) return

    val bytes =
      runCatching {
        contentResolver.openInputStream(uri)?.use { input ->
          val output = ByteArrayOutputStream(max(DEFAULT_SHARE_BUFFER_SIZE, input.available()))
          val buffer = ByteArray(DEFAULT_SHARE_BUFFER_SIZE)
          var read = input.read(buffer)
          while (read >= 0) {
            output.write(buffer, 0, read)
            read = input.read(buffer)
          }
          output.toByteArray()
        }
      }.getOrNull() ?: return

    // The id joins time, URI hash and byte count, for example 1700000000000-12345-2048, so
    // separate shares get different ids.
    val id = "${System.currentTimeMillis()}-${uri.hashCode()}-${bytes.size}"
    val payloadJson =
      JSONObject()
        .put("id", id)
        .put("mimeType", mimeType)
        .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))

    dispatchOcrShareToWebView(payloadJson)
  }

  /**
   * Saves PNG bytes to the shared Pictures collection and returns JSON with ok, path and bytes on
   * success, or ok false and an error message. Every exception, including the rethrow below, is
   * caught by the outer runCatching.
   */
  private fun savePngToGallery(
    bytes: ByteArray,
    filename: String,
    subdir: String,
  ): String {
    return runCatching {
      // A blank subdir falls back to DEFAULT_PICTURES_SUBDIR, so files always go into a named
      // folder under Pictures.
      val directoryName = subdir.ifBlank { DEFAULT_PICTURES_SUBDIR }
      // Before Android 10 (Q), files are written directly to the public Pictures directory and
      // path is an absolute file path. On Q and later, path is a content URI string from
      // MediaStore.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val targetDir = File(picturesDir, directoryName)
        if (!targetDir.exists() && !targetDir.mkdirs()) {
          error("Could not create gallery directory: ${targetDir.absolutePath}")
        }
        val targetFile = File(targetDir, filename)
        FileOutputStream(targetFile).use { output ->
          output.write(bytes)
        }
        // Files written directly are not indexed on their own, so the media scanner broadcast
        // makes them visible in gallery apps.
        sendBroadcast(
          Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile))
        )
        return JSONObject()
          .put("ok", true)
          .put("path", targetFile.absolutePath)
          .put("bytes", bytes.size)
          .toString()
      }

      val values =
        ContentValues().apply {
          put(MediaStore.Images.Media.DISPLAY_NAME, filename)
          put(MediaStore.Images.Media.MIME_TYPE, "image/png")
          put(
            MediaStore.Images.Media.RELATIVE_PATH,
            "${Environment.DIRECTORY_PICTURES}/$directoryName"
          )
          // A pending row stays hidden from other apps until it is cleared below, so a
          // half-written image is never shown.
          put(MediaStore.Images.Media.IS_PENDING, 1)
        }

      val uri =
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
          ?: error("MediaStore insert returned null")

      try {
        contentResolver.openOutputStream(uri)?.use { output ->
          output.write(bytes)
        } ?: error("MediaStore output stream is null")

        // Clearing IS_PENDING publishes the image; an update count of zero is treated as failure.
        ContentValues().apply {
          put(MediaStore.Images.Media.IS_PENDING, 0)
        }.also { update ->
          val count = contentResolver.update(uri, update, null, null)
          if (count <= 0) {
            error("MediaStore pending update returned $count")
          }
        }
      } catch (t: Throwable) {
        // Removes the pending row on any failure so no empty entry is left behind. Errors from the
        // delete are swallowed, and the original throwable is rethrown.
        runCatching { contentResolver.delete(uri, null, null) }
        throw t
      }

      JSONObject()
        .put("ok", true)
        .put("path", uri.toString())
        .put("bytes", bytes.size)
        .toString()
    }.getOrElse { error ->
      JSONObject()
        .put("ok", false)
        .put("error", error.message ?: error.javaClass.simpleName)
        .toString()
    }
  }

  /**
   * Share calls come from other threads, so the chooser is shown on the UI thread while this
   * caller waits up to 10 seconds.
   */
  private fun shareFile(
    path: String,
    title: String?,
    text: String?,
  ): String =
    runOnMainThreadForJson(SHARE_FILE_TIMEOUT_ERROR) { shareFileOnUiThread(path, title, text) }

  private fun shareFileOnUiThread(
    path: String,
    title: String?,
    text: String?,
  ): String {
    return runCatching {
      val file = File(path)
      if (!file.exists()) {
        return JSONObject()
          .put("ok", false)
          .put("error", "Share file not found: $path")
          .toString()
      }

      // FileProvider.getUriForFile throws if this authority is not declared or the file lies
      // outside its configured paths; the throw becomes an ok false result.
      val authority = "$packageName.fileprovider"
      val uri = FileProvider.getUriForFile(this, authority, file)
      // The MIME type comes from the lowercased extension: "Photo.JPG" gives image/jpeg, and a
      // name with no dot gives an empty extension and application/octet-stream.
      val extension = file.name.substringAfterLast(".", "").lowercase()
      val mimeType =
        when (extension) {
          "png" -> "image/png"
          "jpg", "jpeg" -> "image/jpeg"
          "webp" -> "image/webp"
          else -> "application/octet-stream"
        }

      val intent =
        Intent(Intent.ACTION_SEND).apply {
          type = mimeType
          putExtra(Intent.EXTRA_STREAM, uri)
          // Lets the chosen receiver read the content URI without holding storage permission
          // itself.
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          if (!text.isNullOrBlank()) {
            putExtra(Intent.EXTRA_TEXT, text)
          }
          if (!title.isNullOrBlank()) {
            putExtra(Intent.EXTRA_TITLE, title)
          }
        }

      startActivity(Intent.createChooser(intent, title.takeUnless { it.isNullOrBlank() } ?: "Dictator"))
      JSONObject()
        .put("ok", true)
        .put("method", "android-intent")
        .toString()
    }.getOrElse { error ->
      JSONObject()
        .put("ok", false)
        .put("error", error.message ?: error.javaClass.simpleName)
        .toString()
    }
  }

  private fun shareText(
    text: String?,
    url: String?,
    title: String?,
  ): String =
    runOnMainThreadForJson(SHARE_TEXT_TIMEOUT_ERROR) { shareTextOnUiThread(text, url, title) }

  private fun shareTextOnUiThread(
    text: String?,
    url: String?,
    title: String?,
  ): String {
    return runCatching {
      val body = listOfNotNull(text.takeIf { !it.isNullOrBlank() }, url.takeIf { !it.isNullOrBlank() }).joinToString("\n")
      if (body.isBlank()) {
        return@runCatching JSONObject()
          .put("ok", false)
          .put("error", "No text or URL to share")
          .toString()
      }

      val intent =
        Intent(Intent.ACTION_SEND).apply {
          type = "text/plain"
          putExtra(Intent.EXTRA_TEXT, body)
          if (!title.isNullOrBlank()) {
            putExtra(Intent.EXTRA_TITLE, title)
          }
        }

      startActivity(Intent.createChooser(intent, title.takeUnless { it.isNullOrBlank() } ?: "Dictator"))
      JSONObject()
        .put("ok", true)
        .put("method", "android-intent")
        .toString()
    }.getOrElse { error ->
      JSONObject()
        .put("ok", false)
        .put("error", error.message ?: error.javaClass.simpleName)
        .toString()
    }
  }

  /**
   * Runs action on the main thread and returns its JSON. A call from the main thread runs inline,
   * because posting and then waiting would block the thread the work needs.
   */
  private fun runOnMainThreadForJson(
    timeoutJson: String,
    action: () -> String,
  ): String {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      return action()
    }

    val latch = CountDownLatch(1)
    // Preset to the timeout error; the latch's countDown and await order this write before the
    // read after a successful wait.
    var result: String = JSONObject().put("ok", false).put("error", timeoutJson).toString()
    runOnUiThread {
      try {
        result = action()
      } finally {
        latch.countDown()
      }
    }

    val completed =
      try {
        // On timeout the posted action may still run later and show the chooser, but the caller
        // has already received the timeout JSON.
        latch.await(10, TimeUnit.SECONDS)
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        return JSONObject().put("ok", false).put("error", timeoutJson).toString()
      }

    return if (completed) {
      result
    } else {
      JSONObject().put("ok", false).put("error", timeoutJson).toString()
    }
  }

  companion object {
    private const val MICROPHONE_PERMISSION_REQUEST = 2206
    private const val DEFAULT_SHARE_BUFFER_SIZE = 8 * 1024
    private const val MAX_OCR_SHARE_ATTEMPT = 8
    private const val DEFAULT_OCR_SHARE_RETRY_COUNT = 4
    private const val OCR_SHARE_DISPATCH_RETRY_DELAY_MS = 400L
    private const val OCR_SHARE_REDISPATCH_DELAY_MS = 600L
    private const val MAX_WEBVIEW_SEARCH_DEPTH = 32
    private const val CAMERA_CAPTURE_TIMEOUT_SECONDS = 120L
    /**
     * The page may define window.__DICTATOR_HANDLE_NATIVE_BACK__ to return its own result;
     * otherwise the script dispatches a dictator:native-back event and returns 'handled'.
     */
    private const val NATIVE_BACK_SCRIPT =
      """(function() {
  if (typeof window.__DICTATOR_HANDLE_NATIVE_BACK__ === 'function') {
    return window.__DICTATOR_HANDLE_NATIVE_BACK__();
  }
  window.dispatchEvent(new CustomEvent('dictator:native-back'));
  return 'handled';
})();"""
    private const val DEFAULT_PICTURES_SUBDIR = "Dictator"
    private const val SHARE_FILE_TIMEOUT_ERROR = "Share presentation timed out"
    private const val SHARE_TEXT_TIMEOUT_ERROR = "Share presentation timed out"
    /**
     * Volatile because it is written on the main thread and read from the worker threads that call
     * the static entry points.
     */
    @Volatile
    private var currentActivity: MainActivity? = null

    /**
     * Blocks the calling thread for up to 120 seconds while the camera runs on the UI thread. It
     * is refused on the main thread, since waiting there would stop the UI work that completes the
     * request.
     */
    @JvmStatic
    fun capturePhotoFromRust(): String {
      val activity = currentActivity
        ?: return JSONObject()
          .put("status", "error")
          .put("errorCode", "camera_activity_missing")
          .put("message", "No active Android activity for camera")
          .toString()

      // The bridge is published before super.onCreate, and the capture is made after it.
      if (!activity::cameraCapture.isInitialized) {
        return CameraCapture.Companion.errorJson("camera_unavailable", "Camera is unavailable")
      }
      val capture = activity.cameraCapture
      if (Looper.myLooper() == Looper.getMainLooper()) {
        return CameraCapture.Companion.errorJson("camera_thread_error", "Camera capture must not block the main thread")
      }

      // The check and the assignment share one lock, so two concurrent callers cannot both start a
      // capture; the second gets camera_busy.
      val request =
        synchronized(capture) {
          if (capture.activeRequest != null) {
            return CameraCapture.Companion.errorJson("camera_busy", "Another camera capture is already active")
          }
          CameraCapture.Request().also { capture.activeRequest = it }
        }

      capture.activity.runOnUiThread(CameraImageTask(capture, request, 0))

      val completed =
        try {
          request.latch.await(CAMERA_CAPTURE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
          Thread.currentThread().interrupt()
          false
        }

      if (!completed) {
        // Mark the still-active request so a late camera result is discarded.
        synchronized(capture) {
          if (capture.activeRequest === request) {
            request.expired = true
          }
        }
      }
      // Whatever result the request holds is returned, whether the latch completed or the wait
      // timed out or was interrupted.
      return request.result
    }

    @JvmStatic
    fun hasCameraPermissionFromRust(): Boolean =
      currentActivity?.let { activity ->
        ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
      } ?: false

    /**
     * Accepts only http and https URLs; true means the launch task was posted to the UI thread,
     * not that a page opened.
     */
    @JvmStatic
    fun openOAuthSessionFromRust(url: String): Boolean {
      val activity = currentActivity ?: return false
      val uri =
        try {
          Uri.parse(url)
        } catch (e: Exception) {
          return false
        }
      if (uri.scheme != "https" && uri.scheme != "http") return false
      activity.runOnUiThread(CustomTabsLauncherTask(activity, uri, 1))
      return true
    }

    @JvmStatic
    fun requestMicrophonePermissionFromRust() {
      currentActivity?.requestMicrophonePermission()
    }

    @JvmStatic
    fun savePngToGalleryFromRust(
      bytes: ByteArray,
      filename: String,
      subdir: String,
    ): String {
      val activity = currentActivity
        ?: return JSONObject()
          .put("ok", false)
          .put("error", "No active Android activity for gallery save")
          .toString()
      return activity.savePngToGallery(bytes, filename, subdir)
    }

    @JvmStatic
    fun shareFileFromRust(
      path: String,
      title: String?,
      text: String?,
    ): String {
      val activity = currentActivity
        ?: return JSONObject()
          .put("ok", false)
          .put("error", "No active Android activity for share sheet")
          .toString()
      return activity.shareFile(path, title, text)
    }

    @JvmStatic
    fun shareTextFromRust(
      text: String?,
      url: String?,
      title: String?,
    ): String {
      val activity = currentActivity
        ?: return JSONObject()
          .put("ok", false)
          .put("error", "No active Android activity for share sheet")
          .toString()
      return activity.shareText(text, url, title)
    }

    /**
     * Both entry points call dispatchOcrShareToWebView with the given attempt number, so delayed
     * tasks continue the same retry count.
     */
    @JvmStatic
    fun applyPayload(activity: MainActivity, payload: JSONObject, attempt: Int) =
      activity.dispatchOcrShareToWebView(payload, attempt)

    @JvmStatic
    fun dispatchPayload(activity: MainActivity, payload: JSONObject, attempt: Int) =
      activity.dispatchOcrShareToWebView(payload, attempt)

    @JvmStatic
    fun runOnWebView(webView: WebView, script: String) = webView.evaluateJavascript(script, null)

    /**
     * Applies the third-party cookie setting only if the WebView can now be found; otherwise
     * nothing changes.
     */
    @JvmStatic
    fun configureCookies(activity: MainActivity, cookieManager: CookieManager) {
      activity.findRustWebView()?.let { cookieManager.setAcceptThirdPartyCookies(it, true) }
    }

    /**
     * The payload JSON is inserted as a JavaScript object literal. It is stored on window so a
     * listener attached after the event fires can still read it, and it is also dispatched as a
     * dictator:ocr-share event.
     */
    private fun buildOcrShareEventScript(payloadJson: String): String {
      return """
      (function() {
        var detail = $payloadJson;
        window.__DICTATOR_PENDING_OCR_SHARE__ = detail;
        window.dispatchEvent(new CustomEvent('dictator:ocr-share', { detail: detail }));
      })();
    """.trimIndent()
    }
  }

  /**
   * Passed to evaluateJavascript by the back handler so the script's returned string is received
   * and dropped.
   */
  private class JsResultIgnorer : ValueCallback<String> {
    override fun onReceiveValue(value: String?) = Unit
  }
}
