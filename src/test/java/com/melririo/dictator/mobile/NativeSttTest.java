/*
 * Checks NativeStt's speech sessions by driving Robolectric's shadow speech recognizer and reading
 * the JSON events that the session queues. Each test registers a recognition service, starts a
 * session with startStream or recognizeBlocking, then fires recognizer callbacks by hand.
 * pollStreamEvents drains the queued events, and the helpers turn them into lists of types. The
 * recognizer helper runs the main looper until a live recognizer has begun listening, so callbacks
 * are only fired once the session has called startListening.
 */
package com.melririo.dictator.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Job 13: speech recognition through NativeStt, as the native core drives it. */
@RunWith(RobolectricTestRunner.class)
public class NativeSttTest {

    @After
    public void endTheSession() {
        // Ends any session a test left running, then advances the main looper 2000 ms so posted
        // stop and destroy work finishes before the next test checks availability or the busy
        // rule.
        NativeStt.stopActive();
        TestApp.idleFor(2000);
    }

    @Test
    public void streamQueuesTheRecognizersEventsUntilItIsStopped() throws Exception {
        // No registered service answers RecognitionService.SERVICE_INTERFACE yet, so the device
        // reports no recognizer and startStream throws.
        assertFalse(NativeStt.isAvailable(TestApp.app()));
        try {
            NativeStt.startStream(TestApp.app(), "en-US");
            fail();
        } catch (RuntimeException unavailable) {
            assertEquals("system speech recognition is not available on this Android device", unavailable.getMessage());
        }
        // Registering the service makes recognition available, and here the only supported
        // language is the default locale's tag.
        installRecognitionService();
        assertTrue(NativeStt.isAvailable(TestApp.app()));
        assertTrue(NativeStt.isOfflineAvailable(TestApp.app()));
        assertArrayEquals(new String[] {Locale.getDefault().toLanguageTag()}, NativeStt.supportedLanguages(TestApp.app()));

        String id = NativeStt.startStream(TestApp.app(), "en-US");
        ShadowSpeechRecognizer recognizer = recognizer();
        Intent listening = recognizer.getLastRecognizerIntent();
        assertEquals("en-US", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // Only one session may run at a time, so a second start is refused while the first is
        // active.
        try {
            NativeStt.startStream(TestApp.app(), "en-US");
            fail();
        } catch (RuntimeException busy) {
            assertEquals("recognizer busy", busy.getMessage());
        }

        // The callbacks fire in the order a real recognizer sends them, and the events are
        // expected in that same order.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnPartialResults(results("hel"));
        recognizer.triggerOnEndOfSpeech();
        // The first candidate is empty and the second is " hello ", yet the final event's text is
        // expected to be "hello".
        recognizer.triggerOnResults(results("", " hello "));
        JSONArray events = new JSONArray(NativeStt.pollStreamEvents(id));
        assertEquals(Arrays.asList("ready", "partial", "speechEnd", "final"), types(events));
        assertEquals("hello", events.getJSONObject(3).getString("text"));
        JSONObject last = events.getJSONObject(3);
        assertEquals("en-US", last.getString("language"));
        // No beginning-of-speech callback was fired, so hadSpeechStart stays false while the other
        // two flags are set.
        assertTrue(last.getBoolean("ready") && last.getBoolean("hadSpeechEnd") && !last.getBoolean("hadSpeechStart"));
        // Polling empties the queue, so a second poll straight after returns an empty array.
        assertEquals("[]", NativeStt.pollStreamEvents(id));

        // Advancing 200 ms lets the session start listening again after a final result, which
        // shows up as a new recognizer intent.
        TestApp.idleFor(200);
        assertNotSame("a final result mid-stream listens again", listening, recognizer.getLastRecognizerIntent());
        // A result that arrives after the stop is still queued, followed by "end", and once the
        // session is over both stop calls return false.
        assertTrue(NativeStt.stopStream(id));
        TestApp.idleFor(0);
        recognizer.triggerOnResults(results("bye"));
        assertEquals(Arrays.asList("final", "end"), types(new JSONArray(NativeStt.pollStreamEvents(id))));
        assertFalse(NativeStt.stopStream(id));
        assertFalse(NativeStt.stopActive());
    }

    @Test
    public void silenceErrorsListenAgainAndOtherErrorsEndTheSession() throws Exception {
        installRecognitionService();
        // An empty language leaves EXTRA_LANGUAGE off the intent, and events then name the
        // language "default".
        String id = NativeStt.startStream(TestApp.app(), "");
        ShadowSpeechRecognizer recognizer = recognizer();
        Intent listening = recognizer.getLastRecognizerIntent();
        assertFalse(listening.hasExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A speech timeout and a blank result do not end the session: it listens again and queues
        // only an rms event of 0.0.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        recognizer.triggerOnResults(results(" "));
        TestApp.idleFor(200);
        assertNotSame(listening, recognizer.getLastRecognizerIntent());
        JSONArray quiet = new JSONArray(NativeStt.pollStreamEvents(id));
        assertEquals(Arrays.asList("rms"), types(quiet));
        assertEquals(0.0, quiet.getJSONObject(0).getDouble("rms"), 0);
        assertEquals("default", quiet.getJSONObject(0).getString("language"));

        // Any other error, here a network error, queues an error with its message and code, then
        // "end", and destroys the recognizer.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        JSONArray ended = new JSONArray(NativeStt.pollStreamEvents(id));
        assertEquals(Arrays.asList("error", "end"), types(ended));
        assertEquals("network error", ended.getJSONObject(0).getString("message"));
        assertEquals(SpeechRecognizer.ERROR_NETWORK, ended.getJSONObject(0).getInt("code"));
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void emptyFinalIsAnErrorWhenTheStreamEnds() throws Exception {
        installRecognitionService();
        String id = NativeStt.startStream(TestApp.app(), "de-DE");
        ShadowSpeechRecognizer recognizer = recognizer();
        // An empty results bundle after the stop yields an error event instead of a final one.
        assertTrue(NativeStt.stopActive());
        TestApp.idleFor(0);
        recognizer.triggerOnResults(results());
        JSONArray events = new JSONArray(NativeStt.pollStreamEvents(id));
        assertEquals(Arrays.asList("error", "end"), types(events));
        assertEquals("empty recognition result", events.getJSONObject(0).getString("message"));
    }

    @Test
    public void rmsIsScaledFromMinus4To10DecibelsAndClamped() throws Exception {
        installRecognitionService();
        String id = NativeStt.startStream(TestApp.app(), "en-US");
        ShadowSpeechRecognizer recognizer = recognizer();
        // Readings are scaled as (dB + 4) / 14 and clamped: -9 gives -5/14, clamped to 0.0, 3
        // gives 7/14 = 0.5, and 25 gives 29/14, clamped to 1.0.
        double[] expected = {0.0, 0.5, 1.0};
        float[] decibels = {-9f, 3f, 25f};
        for (int i = 0; i < decibels.length; i++) {
            recognizer.triggerOnRmsChanged(decibels[i]);
            JSONObject rms = new JSONArray(NativeStt.pollStreamEvents(id)).getJSONObject(0);
            assertEquals(expected[i], rms.getDouble("rms"), 1e-9);
            // Spacing the readings 90 ms apart lets each one be queued, whereas the two
            // back-to-back readings below produce a single event.
            Thread.sleep(90);
        }
        recognizer.triggerOnRmsChanged(1f);
        recognizer.triggerOnRmsChanged(2f);
        JSONArray throttled = new JSONArray(NativeStt.pollStreamEvents(id));
        assertEquals(1, throttled.length());
        // maxRms holds the largest raw decibel value seen so far, 25, not a scaled value.
        assertEquals(25.0, throttled.getJSONObject(0).getDouble("maxRms"), 0);
    }

    @Test
    public void stopEndsTheSessionWhenTheRecognizerStaysSilent() throws Exception {
        installRecognitionService();
        String id = NativeStt.startStream(TestApp.app(), "en-US");
        ShadowSpeechRecognizer recognizer = recognizer();
        // When no result follows the stop, nothing is queued after 1400 ms, but "end" has arrived
        // by 1600 ms.
        assertTrue(NativeStt.stopStream(id));
        TestApp.idleFor(1400);
        assertEquals("[]", NativeStt.pollStreamEvents(id));
        TestApp.idleFor(200);
        assertEquals(Arrays.asList("end"), types(new JSONArray(NativeStt.pollStreamEvents(id))));
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void recognizeBlockingReturnsTheFinalTextOrTheLastPartial() throws Exception {
        installRecognitionService();
        // recognizeBlocking blocks until it has an answer, so it runs on its own thread while
        // await keeps the main looper running the callbacks.
        FutureTask<String> blocking = TestApp.offMainThread(() -> NativeStt.recognizeBlocking(TestApp.app(), "en-US"));
        ShadowSpeechRecognizer recognizer = recognizer();
        recognizer.triggerOnResults(results(" dictated text "));
        assertEquals("dictated text", TestApp.await(blocking));
        // A final result ends a blocking session instead of listening again, so the recognizer is
        // destroyed.
        TestApp.idleFor(2000);
        assertTrue("the final result ends the session", recognizer.isDestroyed());

        blocking = TestApp.offMainThread(() -> NativeStt.recognizeBlocking(TestApp.app(), "en-US"));
        recognizer = recognizer();
        // When an error follows a partial result, the blocking call returns that partial text.
        recognizer.triggerOnPartialResults(results("half"));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        assertEquals("half", TestApp.await(blocking));
    }

    private static void installRecognitionService() {
        // Adds a service component with a RecognitionService intent filter so the package manager
        // resolves a recognition service.
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(TestApp.app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(TestApp.app().getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The recognizer that the session made on the main looper. */
    private static ShadowSpeechRecognizer recognizer() throws Exception {
        // Tries up to 500 times with 10 ms sleeps, about five seconds, because a session started
        // from another thread creates its recognizer only once the main looper runs.
        for (int i = 0; i < 500; i++) {
            TestApp.idleFor(0);
            SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // Skipping destroyed recognizers and those with no intent yet keeps an earlier
            // session's recognizer from being returned.
            if (latest != null && !shadowOf(latest).isDestroyed() && shadowOf(latest).getLastRecognizerIntent() != null) {
                return shadowOf(latest);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no recognizer listens");
    }

    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        // With no texts the list under RESULTS_RECOGNITION is empty, which is how the empty-result
        // case is built.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    private static List<String> types(JSONArray events) throws Exception {
        // Collects each event's "type" in queue order so tests can compare event sequences.
        List<String> types = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            types.add(events.getJSONObject(i).getString("type"));
        }
        return types;
    }
}
