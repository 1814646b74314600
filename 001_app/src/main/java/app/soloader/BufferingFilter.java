/*
 * Accumulates written bytes in memory and returns them on drainBuffer, which ignores its argument
 * and swaps in a fresh buffer, so each drain yields only the bytes written since the previous one.
 */
package app.soloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class BufferingFilter extends StreamFilter {
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public BufferingFilter(StreamFilter streamFilter) {
        super(streamFilter);
    }

    @Override
    public final byte[] drainBuffer(byte[] bArr) {
        byte[] byteArray = this.buffer.toByteArray();
        try {
            this.buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.buffer = new ByteArrayOutputStream();
        return byteArray;
    }

    @Override
    public final void write(byte[] bArr) {
        try {
            this.buffer.write(bArr);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
