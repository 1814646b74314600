/*
 * Posted by SpeechClient's constructor to run on its handler; when a listener is set, it reads
 * CodecLoader's readiness flags and returns.
 */
package app.speech.client;

import app.speech.audio.CodecLoader;

public class StartupTask implements Runnable {

	public final SpeechClient client;

	public StartupTask(SpeechClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		SpeechCallback callback = this.client.listener;
		if (callback != null) {
			boolean encoderReady = CodecLoader.encoderReady;
			boolean decoderReady = CodecLoader.decoderReady;
			if (callback == null) {
				throw null;
			}
		}
	}
}
