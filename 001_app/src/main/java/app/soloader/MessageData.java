/*
 * Mutable holder pairing an int code with a Bundle payload.
 */
package app.soloader;

import android.os.Bundle;

public final class MessageData {
    public int code;
    public Bundle data;

    public MessageData(int code, Bundle data) {
        this.code = code;
        this.data = data;
    }
}
