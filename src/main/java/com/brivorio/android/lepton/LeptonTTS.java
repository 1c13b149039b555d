package com.brivorio.android.lepton;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

/**
 * The page's speech in VR through Android's TextToSpeech. The engine reports the end of an
 * utterance on its own thread; that only sets a flag, and checkForCompletion, called every frame
 * on the GL thread, fires "speechEnded" to the page. An utterance cut short by interrupt or by a
 * newer one ends without the event.
 */
public class LeptonTTS {

    private static String TAG = "Lepton";

    private static TextToSpeech tts = null;
    private static volatile boolean utteranceDone = false;
    private static int utteranceNo = 0;

    public static void installTTSAPI() {
        if (tts != null) return;

        tts = new TextToSpeech(VR_Activity.activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS)
                    Log.e(TAG, "TextToSpeech not available, status " + status);
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) { }

            @Override
            public void onDone(String utteranceId) {
                utteranceDone = true;
            }

            @Override
            public void onError(String utteranceId) {
                Log.e(TAG, "TextToSpeech error in utterance " + utteranceId);
            }
        });
    }

    /**
     * Bridge call. A new text replaces the one being spoken.
     */
    public static void speak(String text) {
        if (tts == null) {
            Log.w(TAG, "speak(" + text + ") outside VR ignored");
            return;
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "lepton" + (++utteranceNo));
    }

    public static void checkForCompletion() {
        if (utteranceDone) {
            utteranceDone = false;
            Log.w(TAG, "***** Fire event: speechEnded");
            UI.fireEvent("speechEnded");
        }
    }

    public static void interrupt() {
        if (tts != null)
            tts.stop();
    }

    public static void shutdown() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }
}
