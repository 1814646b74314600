/*
 * Payload types and callbacks for clients; both base callbacks throw NullPointerException, so a
 * subclass must override onData and onResult.
 */
package app.speech.client;

import java.io.Serializable;

public class SpeechCallback {

	public static class ResultInfo implements Serializable {

		public Boolean isFinal;

		public Boolean isLast;

		public String text;

	}

	public static class AudioChunk implements Serializable {

		public byte[] data;

	}

	public void onData(int code, byte[] data) {
		throw null;
	}

	public void onResult(int code, ResultInfo result) {
		throw null;
	}

}
