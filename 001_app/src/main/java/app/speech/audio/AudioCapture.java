/*
 * Holds the state for one recording thread: an AudioRecord, the process-wide buffer pool, a queue
 * of byte frames and the frame listener. stop() clears the recording flag and then waits for the
 * capture thread to finish.
 */
package app.speech.audio;

import android.media.AudioRecord;

import app.speech.audio.capture.AudioFrameListener;
import app.speech.audio.util.AudioBufferPool;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 录音线程控制
 */
public class AudioCapture {
    public AudioRecord recorder = null;
    public AudioBufferPool pool;
    public AudioFrameListener callback;
    public LinkedBlockingQueue<byte[]> queue;
    public boolean recording = false;
    public Thread captureThread = null;

    public AudioCapture(int source, int sampleRate, int channel, int format, AudioFrameListener listener) {
        // The pool is created lazily on first construction and shared by every later instance.
        if (AudioBufferPool.instance == null) {
            AudioBufferPool.instance = new AudioBufferPool();
        }
        pool = AudioBufferPool.instance;
        queue = new LinkedBlockingQueue<byte[]>();
        callback = listener;
    }

    public void stop() {
        recording = false;

        // join blocks the caller until the thread ends; with no thread set, only the flag and the
        // field are cleared.
        if (captureThread != null) {
            try {
                captureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        captureThread = null;
    }
}
