// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechRecognizer (cloud dictation; native library and
// microphone in the real SDK). There is no recogniser here: the text "heard" is the one given by the
// system property "fenxiao.speech.text"; when it is not set, listening ends with iFlytek's
// "no speech" error 10118. Results are JSON in iFlytek's dictation format, on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    public static final int ERROR_NO_SPEECH = 10118;

    private static SpeechRecognizer recognizer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private RecognizerListener listener;
    private boolean listening;

    private SpeechRecognizer() {
    }

    public static synchronized SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
        recognizer = new SpeechRecognizer();
        if (initListener != null) recognizer.handler.post(() -> initListener.onInit(0));
        return recognizer;
    }

    public static SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) parameters.clear();
        else parameters.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public int startListening(RecognizerListener newListener) {
        listener = newListener;
        listening = true;
        handler.post(() -> {
            if (!listening || listener != newListener) return;
            newListener.onBeginOfSpeech();
            String text = System.getProperty("fenxiao.speech.text");
            listening = false;
            newListener.onEndOfSpeech();
            if (text == null || text.isEmpty()) {
                newListener.onError(new SpeechError(ERROR_NO_SPEECH, "您好像没有说话哦."));
            } else {
                newListener.onResult(new RecognizerResult(toResultJson(text)), true);
            }
        });
        return 0;
    }

    private static String toResultJson(String text) {
        try {
            JSONObject word = new JSONObject().put("w", text).put("sc", 0);
            JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0)
                    .put("ws", new JSONArray().put(ws)).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        listening = false;
    }

    public void cancel() {
        listening = false;
        listener = null;
    }

    public boolean destroy() {
        cancel();
        synchronized (SpeechRecognizer.class) {
            if (recognizer == this) recognizer = null;
        }
        return true;
    }
}
