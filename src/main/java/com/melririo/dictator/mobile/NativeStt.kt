/*
 * Wraps Android's SpeechRecognizer as a single streaming session that turns recognizer callbacks
 * into JSON events, queued per session id. startStream claims the one active-session slot, picks a
 * recognition service and posts beginListening to the main looper. The listener there enqueues
 * ready, speechStart, rms, partial, final, error and end events, which callers drain through
 * pollStreamEvents or recognizeBlocking. After each result or silence error, listening restarts
 * after a short delay unless a stop is pending, so one session can cover many utterances.
 * stopStream marks the session as pending stop and stops the recognizer, and a watchdog releases
 * it if no terminal callback arrives in time. releaseRecognizer clears the shared atomic slots so
 * that a new session can start.
 */
package com.melririo.dictator.mobile

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

object NativeStt {
  /**
   * A null component makes beginListening create the platform's default recognizer. The label is
   * used only in log lines and in the "service" field of each event.
   */
  private data class RecognitionServiceChoice(
    val component: ComponentName?,
    val label: String,
  )

  /**
   * Per-session state that the listener callbacks update and enqueue copies into every event.
   * maxRms starts at negative infinity so enqueue can tell that no level has been seen yet and
   * leave the field out.
   */
  private data class SessionDiagnostics(
    val languageTag: String,
    val serviceName: String,
    val startedAtMs: Long,
    @Volatile var ready: Boolean = false,
    @Volatile var hadSpeechStart: Boolean = false,
    @Volatile var hadSpeechEnd: Boolean = false,
    @Volatile var maxRms: Float = Float.NEGATIVE_INFINITY,
    @Volatile var lastRmsEventAtMs: Long = 0,
  )

  /**
   * recognizeBlocking gives up after 30 seconds and checks its queue every 50 ms until then.
   */
  private const val COMPAT_RECOGNITION_TIMEOUT_MS = 30_000L
  private const val COMPAT_RECOGNITION_POLL_MS = 50L
  /**
   * If the session is still held 1.5 s after stopListening, runStopWatchdog releases it.
   */
  private const val STREAM_STOP_RELEASE_TIMEOUT_MS = 1_500L
  /**
   * Gap between a result or silence error and the next startListening call.
   */
  private const val STREAM_RESTART_DELAY_MS = 180L
  /**
   * 600,000 ms, or ten minutes, passed as the minimum-length extra and both silence-length extras
   * in createIntent. Services may ignore these extras, which is why silence errors are also
   * handled by restarting.
   */
  private const val STREAM_SILENCE_LENGTH_MS = 600_000
  /**
   * Throttles rms events to at most one per 80 ms, about 12 per second, while maxRms still sees
   * every callback.
   */
  private const val RMS_EVENT_INTERVAL_MS = 80L
  private const val TAG = "DictatorNativeStt"
  /**
   * Holds the only active session. startStream sets it with compareAndSet from null, and
   * releaseRecognizer or a failed start clears it. activeRecognizer stays null until the posted
   * beginListening runs on the main thread.
   */
  private val activeSessionId = AtomicReference<String?>(null)
  private val activeRecognizer = AtomicReference<SpeechRecognizer?>(null)
  /**
   * Queues outlive their session. Only pollStreamEvents removes one, and only after draining it
   * while the session is no longer active.
   */
  private val eventQueues = ConcurrentHashMap<String, ConcurrentLinkedQueue<JSONObject>>()
  /**
   * Session ids with a stop request. shouldContinueStream reads this set to suppress restarts, and
   * releaseRecognizer removes the id.
   */
  private val pendingStopSessions = ConcurrentHashMap.newKeySet<String>()
  private val diagnostics = ConcurrentHashMap<String, SessionDiagnostics>()

  /**
   * Delegates to isAvailable and performs no check specific to offline recognition.
   */
  @JvmStatic
  fun isOfflineAvailable(context: Context): Boolean = isAvailable(context)

  @JvmStatic
  fun isAvailable(context: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

  /**
   * Always returns a single entry, the device's default locale tag.
   */
  @JvmStatic
  fun supportedLanguages(context: Context): Array<String> = arrayOf(Locale.getDefault().toLanguageTag())

  @JvmStatic
  fun startStream(context: Context, languageTag: String): String {
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
      throw RuntimeException("system speech recognition is not available on this Android device")
    }
    val sessionId = UUID.randomUUID().toString()
    if (!activeSessionId.compareAndSet(null, sessionId)) {
      throw RuntimeException("recognizer busy")
    }

    val recognitionServiceChoice = recognitionServiceChoice(context)
    val queue = ConcurrentLinkedQueue<JSONObject>()
    eventQueues[sessionId] = queue
    // Diagnostics must exist before beginListening runs so that its very first events already
    // carry language and service fields. An empty tag is shown as "default".
    diagnostics[sessionId] = SessionDiagnostics(
      languageTag = languageTag.ifEmpty { "default" },
      serviceName = recognitionServiceChoice.label,
      startedAtMs = System.currentTimeMillis()
    )
    Log.d(TAG, "startStream session=$sessionId language=${languageTag.ifEmpty { "default" }} service=${recognitionServiceChoice.label}")

    // SpeechRecognizer must be created and driven on the main thread, so all recognizer work is
    // posted to the main looper.
    Handler(Looper.getMainLooper()).post(object : Runnable {
      override fun run() {
        beginListening(recognitionServiceChoice, context, sessionId, languageTag)
      }
    })
    return sessionId
  }

  @JvmStatic
  fun stopActive(): Boolean {
    // Returns false when no session is active.
    return activeSessionId.get()?.let { stopStream(it) } ?: false
  }

  @JvmStatic
  fun stopStream(sessionId: String): Boolean {
    if (activeSessionId.get() != sessionId) {
      return false
    }
    // The pending flag is set first, so any result or silence callback from now on ends the
    // session instead of restarting it.
    pendingStopSessions.add(sessionId)
    val recognizer = activeRecognizer.get()
    // A null recognizer means beginListening has not run yet. It sees the pending flag right after
    // startListening and stops at that point.
    if (recognizer == null) {
      Log.d(TAG, "stopStream deferred session=$sessionId")
      return true
    }
    // Uses the recognizer captured above, even if activeRecognizer changes before the post runs.
    Handler(Looper.getMainLooper()).post(object : Runnable {
      override fun run() {
        stopRecognizer(sessionId, recognizer)
      }
    })
    return true
  }

  private fun beginListening(
    choice: RecognitionServiceChoice,
    context: Context,
    sessionId: String,
    languageTag: String
  ) {
    try {
      val recognizer = if (choice.component != null) {
        SpeechRecognizer.createSpeechRecognizer(context, choice.component)
      } else {
        SpeechRecognizer.createSpeechRecognizer(context)
      }
      // If another recognizer is still held, this new one is destroyed, and the session emits
      // error and end before freeing its session slot.
      if (!activeRecognizer.compareAndSet(null, recognizer)) {
        recognizer.destroy()
        enqueue(sessionId, "error", message = "recognizer busy")
        enqueue(sessionId, "end")
        activeSessionId.compareAndSet(sessionId, null)
        return
      }

      recognizer.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
          diagnostics[sessionId]?.ready = true
          Log.d(TAG, "ready session=$sessionId")
          enqueue(sessionId, "ready")
        }

        override fun onBeginningOfSpeech() {
          diagnostics[sessionId]?.hadSpeechStart = true
          Log.d(TAG, "speechStart session=$sessionId")
          enqueue(sessionId, "speechStart")
        }

        // Every callback can raise maxRms, but an rms event is only queued when 80 ms have passed
        // since the last one.
        override fun onRmsChanged(rmsdB: Float) {
          val diagnostic = diagnostics[sessionId] ?: return
          if (rmsdB > diagnostic.maxRms) {
            diagnostic.maxRms = rmsdB
          }
          val now = System.currentTimeMillis()
          if (now - diagnostic.lastRmsEventAtMs >= RMS_EVENT_INTERVAL_MS) {
            diagnostic.lastRmsEventAtMs = now
            enqueue(sessionId, "rms", rms = normalizeRms(rmsdB))
          }
        }

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() {
          diagnostics[sessionId]?.hadSpeechEnd = true
          Log.d(TAG, "speechEnd session=$sessionId")
          enqueue(sessionId, "speechEnd")
        }

        override fun onError(error: Int) {
          val message = errorCodeToMessage(error)
          Log.w(TAG, "error session=$sessionId code=$error message=$message")
          // Silence timeouts restart listening so the stream stays open.
          if (isRestartableSilenceError(error) && shouldContinueStream(sessionId)) {
            // Emits a zero level and restarts without queuing an error, so a silence timeout only
            // shows up as a dropped level.
            enqueue(sessionId, "rms", rms = 0.0)
            restartListening(context, recognizer, sessionId, languageTag)
          } else {
            // Every other error ends the session. This includes ERROR_CLIENT, whose message is
            // "cancelled by client".
            enqueue(sessionId, "error", message = message, code = error)
            enqueue(sessionId, "end")
            releaseRecognizer(sessionId, recognizer)
          }
        }

        override fun onResults(results: Bundle?) {
          val text = firstRecognitionText(results)
          // An empty result only becomes an error when the session is ending. A continuing stream
          // simply restarts.
          if (text.isNullOrEmpty()) {
            Log.w(TAG, "finalEmpty session=$sessionId")
            if (!shouldContinueStream(sessionId)) {
              enqueue(sessionId, "error", message = "empty recognition result")
            }
          } else {
            Log.d(TAG, "final session=$sessionId length=${text.length}")
            enqueue(sessionId, "final", text = text)
          }
          // Once a stop is pending, this is the terminal path. Releasing here removes the pending
          // flag, so the later watchdog returns without doing anything.
          if (shouldContinueStream(sessionId)) {
            restartListening(context, recognizer, sessionId, languageTag)
          } else {
            enqueue(sessionId, "end")
            releaseRecognizer(sessionId, recognizer)
          }
        }

        override fun onPartialResults(partialResults: Bundle?) {
          val text = firstRecognitionText(partialResults)
          if (!text.isNullOrEmpty()) {
            Log.d(TAG, "partial session=$sessionId length=${text.length}")
            enqueue(sessionId, "partial", text = text)
          }
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
      })

      recognizer.startListening(createIntent(context, languageTag))
      // Handles a stop that arrived before the recognizer existed. The recognizer is started and
      // then stopped at once, with the watchdog as a fallback.
      if (pendingStopSessions.contains(sessionId)) {
        Log.d(TAG, "stopAfterDeferredStart session=$sessionId")
        recognizer.stopListening()
        scheduleStopWatchdog(sessionId, recognizer)
      }
    } catch (t: Throwable) {
      Log.w(TAG, "startStream failed", t)
      enqueue(sessionId, "error", message = "init recognizer failed: ${t.message}")
      enqueue(sessionId, "end")
      // Frees whatever recognizer the slot holds and frees the session slot, so startStream can be
      // called again.
      activeRecognizer.getAndSet(null)?.destroy()
      activeSessionId.compareAndSet(sessionId, null)
    }
  }

  private fun restartListeningNow(context: Context, recognizer: SpeechRecognizer, sessionId: String, languageTag: String) {
    // Runs after the restart delay, so it rechecks both conditions. A stop or release may have
    // happened in between, and the identity check skips a recognizer that was already replaced or
    // released.
    if (!shouldContinueStream(sessionId) || activeRecognizer.get() !== recognizer) {
      return
    }
    try {
      Log.d(TAG, "restartStream session=$sessionId")
      recognizer.startListening(createIntent(context, languageTag))
    } catch (t: Throwable) {
      Log.w(TAG, "restartStream failed session=$sessionId", t)
      enqueue(sessionId, "error", message = "restart recognizer failed: ${t.message}")
      enqueue(sessionId, "end")
      releaseRecognizer(sessionId, recognizer)
    }
  }

  private fun runStopWatchdog(sessionId: String, recognizer: SpeechRecognizer) {
    // All three checks pass only if no terminal callback has released this session since
    // stopListening. Otherwise nothing happens.
    if (!pendingStopSessions.contains(sessionId) || activeSessionId.get() != sessionId || activeRecognizer.get() !== recognizer) {
      return
    }
    Log.w(TAG, "stopStream watchdog release session=$sessionId")
    enqueue(sessionId, "end")
    releaseRecognizer(sessionId, recognizer)
  }

  private fun stopRecognizer(sessionId: String, recognizer: SpeechRecognizer) {
    // If stopListening throws, the recognizer is cancelled and the session is ended and released
    // at once, without waiting for the watchdog.
    try {
      Log.d(TAG, "stopStream session=$sessionId")
      recognizer.stopListening()
      scheduleStopWatchdog(sessionId, recognizer)
    } catch (t: Throwable) {
      Log.w(TAG, "stopStream failed, cancelling recognizer", t)
      try {
        recognizer.cancel()
      } catch (_: Throwable) {
      }
      enqueue(sessionId, "end")
      releaseRecognizer(sessionId, recognizer)
    }
  }

  @JvmStatic
  @Throws(InterruptedException::class)
  fun recognizeBlocking(context: Context, languageTag: String): String {
    val sessionId = startStream(context, languageTag)
    val deadline = System.currentTimeMillis() + COMPAT_RECOGNITION_TIMEOUT_MS
    var partialText: String? = null
    while (System.currentTimeMillis() < deadline) {
      val queue = eventQueues[sessionId]
      // All queued events are drained each tick. The first final text wins and stops the stream.
      // On error or end, the latest non-blank partial is returned instead, if there is one.
      while (true) {
        val event = queue?.poll() ?: break
        when (event.optString("type")) {
          "partial" -> partialText = event.optString("text").takeIf { it.isNotBlank() }
          "final" -> {
            stopStream(sessionId)
            return event.optString("text").trim()
          }
          "error" -> {
            val message = event.optString("message")
            if (!partialText.isNullOrBlank()) return partialText.trim()
            throw RuntimeException(message.ifBlank { "recognition failed" })
          }
          "end" -> if (!partialText.isNullOrBlank()) return partialText.trim()
        }
      }
      Thread.sleep(COMPAT_RECOGNITION_POLL_MS)
    }
    // On timeout the stream is stopped, but its queue stays in eventQueues until something polls
    // it.
    stopStream(sessionId)
    if (!partialText.isNullOrBlank()) return partialText.trim()
    throw RuntimeException("recognition timeout")
  }

  @JvmStatic
  fun pollStreamEvents(sessionId: String): String {
    val queue = eventQueues[sessionId] ?: return "[]"
    val array = JSONArray()
    while (true) {
      val event = queue.poll() ?: break
      array.put(event)
    }
    // The queue is dropped only once the session has ended. An event enqueued later makes enqueue
    // create a fresh queue.
    if (queue.isEmpty() && activeSessionId.get() != sessionId) {
      eventQueues.remove(sessionId)
    }
    return array.toString()
  }

  private fun createIntent(context: Context, languageTag: String): Intent {
    return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      // Up to three candidates are requested, but firstRecognitionText uses only the first
      // non-blank one. Partial results feed onPartialResults.
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
      putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, STREAM_SILENCE_LENGTH_MS)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, STREAM_SILENCE_LENGTH_MS)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, STREAM_SILENCE_LENGTH_MS)
      // With an empty tag, both language extras are left unset and the service's default language
      // applies.
      if (languageTag.isNotEmpty()) {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageTag)

      }
    }
  }

  private fun restartListening(context: Context, recognizer: SpeechRecognizer, sessionId: String, languageTag: String) {
    Handler(Looper.getMainLooper()).postDelayed({
      restartListeningNow(context, recognizer, sessionId, languageTag)
    }, STREAM_RESTART_DELAY_MS)
  }

  /**
   * compareAndSet clears each slot only if it still holds this session or this recognizer. Callers
   * enqueue "end" before calling this, so that event still carries diagnostics, because they are
   * removed here.
   */
  private fun releaseRecognizer(sessionId: String, recognizer: SpeechRecognizer) {
    pendingStopSessions.remove(sessionId)
    activeRecognizer.compareAndSet(recognizer, null)
    activeSessionId.compareAndSet(sessionId, null)
    diagnostics.remove(sessionId)
    try {
      recognizer.destroy()
    } catch (_: Throwable) {
    }
  }

  private fun scheduleStopWatchdog(sessionId: String, recognizer: SpeechRecognizer) {
    Handler(Looper.getMainLooper()).postDelayed({
      runStopWatchdog(sessionId, recognizer)
    }, STREAM_STOP_RELEASE_TIMEOUT_MS)
  }

  /**
   * True only while this session is active and no stop has been requested.
   */
  private fun shouldContinueStream(sessionId: String): Boolean {
    return activeSessionId.get() == sessionId && !pendingStopSessions.contains(sessionId)
  }

  private fun enqueue(
    sessionId: String,
    type: String,
    text: String? = null,
    message: String? = null,
    code: Int? = null,
    rms: Double? = null
  ) {
    // Each event gets a snapshot of the session's diagnostics, if any. After release, events carry
    // only their own fields.
    val event = JSONObject().apply {
      put("type", type)
      if (text != null) put("text", text)
      if (message != null) put("message", message)
      if (code != null) put("code", code)
      if (rms != null) put("rms", rms)
      diagnostics[sessionId]?.let { diagnostic ->
        put("language", diagnostic.languageTag)
        put("service", diagnostic.serviceName)
        put("elapsedMs", System.currentTimeMillis() - diagnostic.startedAtMs)
        put("ready", diagnostic.ready)
        put("hadSpeechStart", diagnostic.hadSpeechStart)
        put("hadSpeechEnd", diagnostic.hadSpeechEnd)
        if (diagnostic.maxRms != Float.NEGATIVE_INFINITY) {
          put("maxRms", diagnostic.maxRms.toDouble())
        }
      }
    }
    // getOrPut recreates a queue if pollStreamEvents has already removed it.
    eventQueues.getOrPut(sessionId) { ConcurrentLinkedQueue() }.add(event)
  }

  private fun errorCodeToMessage(error: Int): String {
    // Codes not listed here become "unknown error code" followed by the number.
    return when (error) {
      SpeechRecognizer.ERROR_AUDIO -> "audio recording error"
      SpeechRecognizer.ERROR_CLIENT -> "cancelled by client"
      SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "missing RECORD_AUDIO permission"
      SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "language not supported"
      SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "language unavailable"
      SpeechRecognizer.ERROR_NETWORK -> "network error"
      SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network timeout"
      SpeechRecognizer.ERROR_NO_MATCH -> "no speech recognized"
      SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "recognizer busy"
      SpeechRecognizer.ERROR_SERVER -> "server error"
      SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech timeout"
      else -> "unknown error code $error"
    }
  }

  private fun firstRecognitionText(bundle: Bundle?): String? {
    // Takes the first non-blank candidate and trims it. Returns null if the bundle, the list or
    // every entry is missing or blank.
    return bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      ?.firstOrNull { it.isNotBlank() }
      ?.trim()
  }

  private fun normalizeRms(rms: Float): Double {
    // Maps -4 dB to 0 and 10 dB to 1. For example, 3 dB gives (3 + 4) / 14 = 0.5, and 12 dB gives
    // about 1.14, which is clamped to 1.
    val normalized = (rms + 4.0) / 14.0
    return normalized.coerceIn(0.0, 1.0)
  }

  private fun isRestartableSilenceError(error: Int): Boolean {
    // Only these two codes count as silence and trigger a restart while the stream continues.
    return when (error) {
      SpeechRecognizer.ERROR_NO_MATCH,
      SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> true
      else -> false
    }
  }

  // Lists the installed speech recognition services.
  private fun queryRecognitionServices(context: Context): List<ComponentName> {
    val intent = Intent(RecognitionService.SERVICE_INTERFACE)
    val pm = context.packageManager
    // Any failure of the query yields an empty list. Android 13 and later use the ResolveInfoFlags
    // overload.
    val resolved = runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.queryIntentServices(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
      } else {
        @Suppress("DEPRECATION")
        pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY)
      }
    }.getOrDefault(emptyList())
    return resolved.mapNotNull { info ->
      info.serviceInfo?.let { ComponentName(it.packageName, it.name) }
    }
  }

  private fun secureRecognitionServiceComponent(context: Context): ComponentName? {
    // The setting holds a flattened component name. A blank value, an unparsable value or an
    // exception all give null.
    return runCatching {
      Settings.Secure.getString(context.contentResolver, "voice_recognition_service")
        ?.takeIf { it.isNotBlank() }
        ?.let { ComponentName.unflattenFromString(it) }
    }.getOrNull()
  }

  // Prefers the service from secure settings, then known packages, then the first available one.
  private fun recognitionServiceChoice(context: Context): RecognitionServiceChoice {
    val availableServices = queryRecognitionServices(context)
    val securedService = secureRecognitionServiceComponent(context)
    // The secure-settings service is used only if it is also installed. If none is chosen,
    // component stays null, the platform default is used, and the label falls back to the secure
    // value or "default".
    val chosen = securedService?.let { secured ->
      availableServices.firstOrNull { it == secured }
    } ?: availableServices.firstOrNull { it.packageName == "com.google.android.as" }
      ?: availableServices.firstOrNull { it.packageName != "com.google.android.tts" }
      ?: availableServices.firstOrNull()
    val secureLabel = securedService?.flattenToString() ?: "default"
    val availableLabel = availableServices.joinToString(",") { it.flattenToString() }.ifBlank { "none" }
    Log.d(TAG, "recognitionServices secure=$secureLabel chosen=${chosen?.flattenToString() ?: secureLabel} available=$availableLabel")
    return RecognitionServiceChoice(
      component = chosen,
      label = chosen?.flattenToString() ?: secureLabel
    )
  }
}
