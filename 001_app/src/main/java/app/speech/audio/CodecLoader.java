/*
 * Static state shared by every CodecInitThread; load() starts a new thread on each call and
 * returns at once, so callbacks arrive on that thread.
 */
package app.speech.audio;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CodecLoader {

    public static AtomicBoolean initializing = new AtomicBoolean(false);

    public static List<LoadListener> listeners = new ArrayList<LoadListener>();

    /**
     * Zero makes the first check always recompute the flags.
     */
    public static long lastInitTime = 0;

    public static boolean encoderReady = true;
    public static boolean decoderReady = false;

    public interface LoadListener {
        public void onLoaded(boolean encodeState, boolean decodeState);
    }

    public static void load(LoadListener callback, Context context) {
        CodecInitThread initThread = new CodecInitThread(callback, context);
        initThread.start();
    }
}
