/*
 * Base for the printer encoders: each subclass turns incoming bytes into characters and passes
 * them through writeChar, which collects them in a buffer and forwards every full 1024-byte block
 * to the wrapped stream. Subclasses must set out and buffer before the first write, and flush or
 * close sends whatever remains.
 */
package f.o.a.b.encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class BufferedPrinterStream extends OutputStream {
    public OutputStream out;
    public ByteArrayOutputStream buffer;

    public void writeChar(char ch) throws IOException {
        if (this.buffer.size() < 1024) {
            // Only the low 8 bits of ch are stored.
            this.buffer.write((byte)ch);
        }
        if (this.buffer.size() == 1024) {
            this.out.write(this.buffer.toByteArray());
            this.buffer.reset();
        }
    }

    @Override // java.io.OutputStream, java.io.Closeable, java.io.Flushable
    public void close() throws IOException {
        // close only flushes, and the wrapped stream stays open.
        flush();
    }

    @Override // java.io.OutputStream, java.io.Flushable
    public void flush() throws IOException {
        if (this.buffer.size() != 0) {
            this.out.write(this.buffer.toByteArray());
            this.buffer.reset();
        }
    }

    @Override // java.io.OutputStream
    public void write(int oneByte) throws IOException {
        throw new IOException("This method is not implemented.");
    }
}
