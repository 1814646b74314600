/*
 * Sits between one speech engine and an outer listener, forwarding every callback unchanged except
 * results. A result with code -3 replaces the engine with a new one configured for the next name
 * in EngineQueue.names and resends the buffered pendingAudio. Any other result moves the name of
 * the engine that answered to the front of that shared list. retryIndex counts attempts in the
 * current round and is reset by SpeechClient.start.
 */
package app.speech.audio;

import android.content.Context;

import app.speech.audio.config.RecognizerConfig;
import app.speech.audio.engine.EngineBase;
import app.speech.audio.engine.EngineFactory;
import app.speech.audio.engine.EngineQueue;
import app.speech.audio.engine.EngineSession;
import app.speech.audio.engine.SpeechEngineListener;
import app.speech.audio.engine.SpeechEngine;
import app.speech.client.SpeechCallback;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class FallbackRecognizer implements SpeechEngineListener {

	public Context context = null;

	public RecognizerConfig config = null;

	public String paramT = "t=sr";

	public String paramI = "i=ch";

	public String paramIo = "io=chen";

	public String paramCsr = "csr=0";

	public String paramSc = "sc=opu";

	public boolean firstAttempt = true;

	public SpeechEngineListener listener = null;

	public AtomicBoolean ready = new AtomicBoolean(false);

	public ByteArrayOutputStream pendingAudio = new ByteArrayOutputStream(20480);

	public SpeechEngine engine = null;

	/**
	 * onResult increments this before deciding, so the engine that answered sits at retryIndex - 1
	 * in EngineQueue.names.
	 */
	public int retryIndex = 0;

	public String lastError = "";

	public FallbackRecognizer(Context context, RecognizerConfig config, SpeechEngineListener listener, EngineFactory.EngineType engineType) {
		this.context = context;
		this.config = config;
		this.listener = listener;
		this.ready.set(false);
		this.engine = EngineFactory.create(this.context, this.config, engineType);
		((EngineBase) this.engine).listener = this;
		EngineSession engineSession = (EngineSession) this.engine;
		if (engineSession == null) {
			throw null;
		}
	}

	@Override
	public void onEngineReady() {
		this.listener.onEngineReady();
	}

	@Override
	public void onAudio(SpeechCallback.AudioChunk info, int code, String msg) {
		this.listener.onAudio(info, code, msg);
	}

	@Override
	public void release() {
		this.listener.release();
	}

	@Override
	public void onResult(SpeechCallback.ResultInfo info, int code, String msg) {
		this.retryIndex++;
		// -3 switches to the next engine in the queue; otherwise the engine that answered moves to the front
		switch (code) {
			case -3:
				if (this.retryIndex < EngineQueue.names.size()) {
					String engineName = EngineQueue.names.get(this.retryIndex);
					EngineBase engine = (EngineBase) this.engine;
					// The old engine is told -2, released and detached before the replacement is
					// built.
					engine.reportResult(null, -2, null);
					engine.release();
					engine.listener = null;
					EngineSession engineSession = (EngineSession) this.engine;
					if (engineSession == null) {
						throw null;
					}
					this.engine = null;
					this.engine = EngineFactory.create(this.context, this.config, EngineFactory.DEFAULT_TYPE);
					((EngineSession) this.engine).configure(this.firstAttempt, engineName);
					EngineSession newSession = (EngineSession) this.engine;
					if (newSession == null) {
						throw null;
					}
					if (newSession == null) {
						throw null;
					}
					SpeechEngineListener listener = this;
					((EngineBase) this.engine).listener = listener;
					// The new engine receives the same buffered audio the previous one had.
					newSession.sendPending(this.pendingAudio, true);
					this.ready.set(true);
					// Returning here keeps the -3 result from the outer listener while a retry is
					// under way.
					return;
				}
				break;
			default:
				// Example: with names [A, B, C], B answers after one -3 retry, so retryIndex is 2;
				// B is removed from index 1 and reinserted at 0, giving [B, A, C].
				if (this.retryIndex < EngineQueue.names.size() && this.retryIndex != 0) {
					String engineName = EngineQueue.names.remove(this.retryIndex - 1);
					EngineQueue.names.add(0, engineName);
				}
				this.retryIndex = 0;
				break;
		}
		// When no names remain after -3, the -3 itself reaches the outer listener and retryIndex
		// is not reset.
		this.listener.onResult(info, code, msg);
	}
}
