/*
 * Mutable counters, buffers and flags for one recording session, all public with fixed starting
 * values; the class holds no logic beyond construction.
 */
package app.speech.audio;

import app.speech.audio.record.RecordCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 录音状态维护
 */
public class RecordState {
    public int status = 0;
    public int maxFrames = 400;
    public int silenceLimit = 70;
    public int silenceCount = 0;
    public int voiceCount = 0;
    public double energy = 0;

    public int pendingBytes = 0;
    public int lastIndex = 0;
    public int offset = 0;
    public byte[] frameBuffer = new byte[640];
    public List<byte[]> frames = new ArrayList<byte[]>();
    public ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream(65536);

    public EncoderHolder encoderHolder = null;
    public boolean active = true;
    public boolean voiced = true;
    public boolean listening = true;
    public int retries = 0;
    public boolean paused = false;
    public int sequence = 0;
    public boolean flushed = false;
    public int startIndex = 0;
    public int endIndex = 0;
    public int count = 0;
    public boolean done = false;
    public RecordCallback listener;

    /**
     * Building the EncoderHolder creates the Encoder object; SpeechClient's constructor later
     * creates its native handle and finalize frees it.
     */
    public RecordState(RecordCallback callback) {
        listener = callback;
        encoderHolder = new EncoderHolder();
    }

}
