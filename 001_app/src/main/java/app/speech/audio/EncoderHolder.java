/*
 * Owns one Encoder built eagerly; SpeechClient later fills in its native encoder handle.
 */
package app.speech.audio;

import app.speech.audio.codec.Encoder;

public class EncoderHolder {

    public Encoder encoder = null;

    public EncoderHolder() {
        encoder = new Encoder();
    }
}
