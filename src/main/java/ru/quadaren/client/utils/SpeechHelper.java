/*
 * Wraps a text-to-speech engine so that text can be handed over before the engine has finished
 * starting. Text passed to speak while the engine is not ready is held in pendingText, keeping
 * only the latest. onInit speaks it once the language is set. A failed speak stores its text and
 * rebuilds the engine, so that text is retried after the new engine initialises. After shutdown, a
 * later speak only stores its text, because nothing creates a new engine.
 */
package ru.quadaren.client.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import ru.quadaren.client.GlobalApplication;

public class SpeechHelper implements TextToSpeech.OnInitListener {

    private static final String TAG = "TI24_TTS";
    private static final String UTTERANCE_ID = "ru.lornelix.client.tts";

    private final Context context;

    private TextToSpeech tts;
    private boolean ready;
    private String pendingText;
    private boolean recreated;

    public SpeechHelper(Context context) {
        // Only the application context is kept, so the helper does not hold a reference to an
        // activity.
        this.context = context.getApplicationContext();
        create();
    }

    private void create() {
        ready = false;
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        // After a failed init or an unsupported language, ready stays false, so later speak calls
        // keep storing their text in pendingText.
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "TTS error: " + status);
            return;
        }
        if (tts == null) {
            Log.w(TAG, "TTS is null in onInit");
            return;
        }
        int result = tts.setLanguage(GlobalApplication.getLocale());
        if (result == TextToSpeech.LANG_MISSING_DATA
                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w(TAG, "TTS language is not supported: " + result);
            return;
        }
        ready = true;
        // pendingText is cleared before speaking because speak may store the text again if this
        // attempt fails.
        String text = pendingText;
        pendingText = null;
        if (text != null) {
            speak(text);
        }
    }

    public void speak(String text) {
        if (tts == null || !ready) {
            pendingText = text;
            return;
        }
        int result;
        try {
            // QUEUE_FLUSH drops whatever is being spoken, so each call interrupts the one before
            // it.
            result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
        } catch (Exception e) {
            Log.e(TAG, "speak failed", e);
            result = TextToSpeech.ERROR;
        }
        // The engine is rebuilt once per failing text, so an engine whose every speak fails is not
        // rebuilt without end.
        if (result == TextToSpeech.ERROR && !recreated) {
            Log.w(TAG, "TTS движок недоступен, переподключаемся");
            pendingText = text;
            recreated = true;
            recreate();
        } else {
            recreated = false;
        }
    }

    public boolean isSpeaking() {
        try {
            return tts != null && ready && tts.isSpeaking();
        } catch (Exception e) {
            Log.e(TAG, "isSpeaking failed", e);
            return false;
        }
    }

    public void stop() {
        try {
            if (tts != null) tts.stop();
        } catch (Exception e) {
            Log.e(TAG, "stop failed", e);
        }
        pendingText = null;
    }

    private void recreate() {
        shutdownEngine();
        create();
    }

    public void shutdown() {
        pendingText = null;
        shutdownEngine();
    }

    private void shutdownEngine() {
        if (tts == null) {
            // Both branches leave ready false, so speak never uses an engine that has been
            // released.
            ready = false;
            return;
        }
        try {
            tts.stop();
            tts.shutdown();
        } catch (Exception e) {
            Log.e(TAG, "shutdown failed", e);
        }
        tts = null;
        ready = false;
    }
}
