/*
 * Runs one codec readiness check off the calling thread and publishes the result through
 * CodecLoader's static flags and listeners. The initializing flag admits one check at a time, and
 * a thread that loses the race only queues its callback for the running thread to notify. The
 * winner either reuses the cached flags or recomputes them. It then calls its own callback and
 * every queued one on this worker thread, and clears the queue.
 */
package app.speech.audio;

import android.content.Context;

import com.alibaba.idst.nls.internal.common.Codecs;
import com.nlspeech.nlscodec.NlsCodec2;

import d.t.b0;

public final class CodecInitThread extends Thread {

	public final CodecLoader.LoadListener callback;

	public final Context context;

	public CodecInitThread(CodecLoader.LoadListener callback, Context context) {
		super();
		this.callback = callback;
		this.context = context;
	}

	@Override
	public final void run() {
		NlsCodec2.a();
		// compareAndSet succeeds for exactly one thread; the others return here without touching
		// the flags.
		if (!CodecLoader.initializing.compareAndSet(false, true)) {
			synchronized (CodecLoader.listeners) {
				if (this.callback != null) {
					CodecLoader.listeners.add(this.callback);
				}
			}
			return;
		}
		long now = System.currentTimeMillis();
		// Reuse the last result if the codecs were checked less than five minutes ago
		if (now - CodecLoader.lastInitTime < 300000L) {
			CodecLoader.LoadListener l = this.callback;
			if (l != null) {
				boolean encoder = CodecLoader.encoderReady;
				boolean decoder = CodecLoader.decoderReady;
				l.onLoaded(encoder, decoder);
			}
			synchronized (CodecLoader.listeners) {
				for (CodecLoader.LoadListener listener : CodecLoader.listeners) {
					listener.onLoaded(CodecLoader.encoderReady, CodecLoader.decoderReady);
				}
				CodecLoader.listeners.clear();
			}
		} else {
			// The timestamp is stored before the check runs, so a call within the next five
			// minutes takes the cached branch.
			CodecLoader.lastInitTime = now;
			String deviceId = b0.c(this.context);
			byte[] deviceIdBytes = deviceId.getBytes();
			int key = 0;
			// key is the XOR of all device id bytes; an empty id leaves it 0.
			for (byte b : deviceIdBytes) {
				key ^= b;
			}
			// Any int modulo 1 is 0, so this condition holds for every key and the else branches
			// are not reached.
			if (key % Math.abs(1) == 0) {
				NlsCodec2 codec = NlsCodec2.a();
				if (codec == null) {
					throw null;
				}
				if (NlsCodec2.a) {
					if (Codecs.a == null) {
						Codecs.a = new Codecs();
					}
					if (Codecs.a == null) {
						throw null;
					}
					CodecLoader.encoderReady = true;
				} else {
					CodecLoader.encoderReady = false;
				}
			} else {
				CodecLoader.encoderReady = false;
			}
			if (key % Math.abs(1) == 0) {
				NlsCodec2 codec = NlsCodec2.a();
				if (codec == null) {
					throw null;
				}
				if (NlsCodec2.a) {
					if (Codecs.a == null) {
						Codecs.a = new Codecs();
					}
					if (Codecs.a == null) {
						throw null;
					}
					CodecLoader.decoderReady = true;
				} else {
					CodecLoader.decoderReady = false;
				}
			} else {
				CodecLoader.decoderReady = false;
			}
			CodecLoader.LoadListener l = this.callback;
			if (l != null) {
				boolean encoder = CodecLoader.encoderReady;
				boolean decoder = CodecLoader.decoderReady;
				l.onLoaded(encoder, decoder);
			}
			synchronized (CodecLoader.listeners) {
				for (CodecLoader.LoadListener listener : CodecLoader.listeners) {
					boolean encoder = CodecLoader.encoderReady;
					boolean decoder = CodecLoader.decoderReady;
					listener.onLoaded(encoder, decoder);
				}
				CodecLoader.listeners.clear();
			}
		}
		// Clearing the flag last lets the next load() run a check of its own.
		CodecLoader.initializing.set(false);
	}
}
