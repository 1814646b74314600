/*
 * Drives one speech session at a time over a FallbackRecognizer, acting as engine listener, audio
 * frame listener and record callback. start() claims the running flag and prepares the engine.
 * Engine callbacks arrive in onAudio and onResult, which post translated codes to the
 * SpeechCallback on the handler's thread. reset() stops the engine and clears running, which is
 * what lets start() succeed again.
 */
package app.speech.client;

import android.content.Context;
import android.os.Handler;

import app.speech.audio.AudioCapture;
import app.speech.audio.FallbackRecognizer;
import app.speech.audio.RecordState;
import app.speech.audio.capture.AudioFrameListener;
import app.speech.audio.codec.Encoder;
import app.speech.audio.config.RecognizerConfig;
import app.speech.audio.engine.EngineBase;
import app.speech.audio.engine.EngineFactory;
import app.speech.audio.engine.EngineSession;
import app.speech.audio.engine.SpeechEngine;
import app.speech.audio.engine.SpeechEngineListener;
import app.speech.audio.record.RecordCallback;
import app.speech.audio.util.Trace;

import d.t.b0;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpeechClient implements SpeechEngineListener, AudioFrameListener, RecordCallback {

	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that
	 * builds the client; that thread must have one.
	 */
	public Handler handler = null;

	public SessionInfo session = null;

	public SpeechCallback listener = null;

	public AudioCapture capture = null;

	public RecordState recordState = null;

	public FallbackRecognizer fallbackRecognizer = null;

	public ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream(0x10000);

	public AtomicBoolean running = new AtomicBoolean(false);

	public int timeoutMs = 200;

	public long lastTime = 0L;

	public volatile boolean stopping = false;

	public boolean enabled = true;

	public RecognizerConfig config = null;

	/**
	 * False until the first non-empty audio chunk of a session is delivered; this picks code 6
	 * over 7.
	 */
	public boolean hasSent = false;

	public boolean idle = true;

	static {
		Trace.debug = false;
	}

	public SpeechClient(Context context, SpeechCallback listener, RecognizerConfig config) {
		this.session = null;
		this.listener = listener;
		this.handler = new Handler();
		this.config = config;
		this.recordState = new RecordState(this);
		Encoder encoder = this.recordState.encoderHolder.encoder;
		encoder.encoderPtr = encoder.codec.createEncoder();
		this.capture = new AudioCapture(1, 16000, 2, 2, this);
		try {
			this.fallbackRecognizer = new FallbackRecognizer(context, this.config, this, EngineFactory.DEFAULT_TYPE);
		} catch (Throwable throwable) {
			this.fallbackRecognizer = new FallbackRecognizer(context, this.config, this, EngineFactory.DEFAULT_TYPE);
		}
		this.handler.post(new StartupTask(this));
	}

	public static void setDebug(boolean debug) {
		if (debug) {
			Trace.debug = true;
		} else {
			Trace.debug = false;
		}
	}

	@Override
	public void release() {
	}

	public boolean start(final String eventId, String extra) {
		if (this.enabled) {
			// Only one session runs at a time: a second start while running posts code 570 with a
			// null result and returns false.
			if (this.running.compareAndSet(false, true)) {
				RecognizerConfig cfg = this.config;
				if (cfg == null) {
					throw null;
				}
				UUID.randomUUID().toString().replaceAll("-", "");
				System.currentTimeMillis();
				this.idle = false;
				boolean enabled = this.enabled;
				Trace.enter();
				if (enabled) {
					FallbackRecognizer fr = this.fallbackRecognizer;
					fr.listener.onEngineReady();
					fr.retryIndex = 0;
					fr.pendingAudio.reset();
					EngineSession engineSession = (EngineSession) fr.engine;
					// A broken engine is reported with -2, released, detached and replaced before
					// the session starts.
					if (engineSession.isBroken()) {
						EngineBase broken = (EngineBase) fr.engine;
						broken.reportResult(null, -2, null);
						broken.release();
						broken.listener = null;
						fr.engine = null;
						SpeechEngine engine = EngineFactory.create(fr.context, fr.config, EngineFactory.DEFAULT_TYPE);
						fr.engine = engine;
						if ((EngineSession) fr.engine == null) {
							throw null;
						}
					}
					((EngineBase) fr.engine).listener = fr;
					fr.ready.set(true);
				}
				FallbackRecognizer fr2 = this.fallbackRecognizer;
				if (fr2.ready.get()) {
					// With a null eventId the engine is prepared but not started, yet start still
					// returns true.
					if (eventId != null) {
						EngineSession engineSession = (EngineSession) fr2.engine;
						if (!engineSession.isBroken()) {
							((EngineSession) fr2.engine).start(eventId, extra, true);
						}
					}
				}
				return true;
			}
			Trace.exit();
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					SpeechCallback cb = listener;
					if (cb != null) {
						cb.onResult(570, (SpeechCallback.ResultInfo) null);
					}
				}
			});
		}
		// A disabled client reaches this line directly and returns false without notifying the
		// listener.
		return false;
	}

	@Override
	public void onAudio(final SpeechCallback.AudioChunk data, final int code, String msg) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				if (data != null) {
					byte[] audio = new byte[0];
					byte[] raw = data.data;
					int rawLen = raw.length;
					// The first four bytes are a header
					if (raw.length > 4) {
						audio = Arrays.copyOfRange(raw, 4, raw.length);
					}
					// Example: a 10-byte chunk yields 6 bytes of audio; a chunk of 4 bytes or
					// fewer yields none and ends the session with code 8.
					if (audio.length > 0) {
						if (!hasSent) {
							listener.onData(6, audio);
							hasSent = true;
						} else {
							listener.onData(7, audio);
						}
					} else {
						listener.onData(8, audio);
						reset();
						hasSent = false;
					}
				} else if (b0.c(code) != 0) {
					listener.onData(b0.c(code), null);
					reset();
				}
			}
		});
	}

	@Override
	public void onEngineReady() {
		Trace.enter();
		this.handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
		Trace.exit();
		RecordState rs = this.recordState;
		if (rs != null) {
			try {
				Encoder encoder = rs.encoderHolder.encoder;
				long ptr = encoder.encoderPtr;
				// Handles are zeroed after destroy so a second pass frees nothing twice; any error
				// is swallowed so finalization continues.
				if (ptr != 0L) {
					encoder.codec.destroyEncoder(ptr);
					encoder.encoderPtr = 0L;
				}
				long decoderPtr = encoder.decoderPtr;
				if (decoderPtr != 0L) {
					encoder.codec.destroyDecoder(decoderPtr);
					encoder.decoderPtr = 0L;
				}
			} catch (Throwable t) {
			}
		}
	}

	public final void reset() {
		Trace.enter();
		this.idle = true;
		if (this.enabled) {
			((EngineSession) this.fallbackRecognizer.engine).stop();
			try {
				Thread.sleep(70L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		this.handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
		this.running.set(false);
	}

	@Override
	public void onResult(final SpeechCallback.ResultInfo info, final int code, String msg) {
		if (this.capture != null) {
			// isFinal is unboxed, so a result whose isFinal is null throws NullPointerException.
			if (info != null && info.isFinal) {
				this.capture.stop();
			}
		}
		// A null result during an active session ends it; a non-zero b0.c(code) also stops capture
		// and is reported with a null result.
		if (info == null && !this.idle) {
			this.idle = true;
			if (b0.c(code) != 0) {
				this.capture.stop();
				this.listener.onResult(b0.c(code), (SpeechCallback.ResultInfo) null);
				reset();
			}
		} else if (this.stopping || info == null || this.idle) {
			if (this.idle) {
				reset();
			}
		} else {
			Trace.enter();
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Results that carry text are always reported with code 0, whatever the engine
					// code.
					if (info.text != null) {
						listener.onResult(0, info);
						return;
					}
					SpeechCallback cb = listener;
					if (cb != null) {
						cb.onResult(b0.c(code), info);
					}
				}
			});
			// A final result that is not the last one ends the session here; a last one leaves
			// running set.
			if (info.isFinal && !info.isLast) {
				reset();
			}
		}
		Trace.enter();
	}

}
