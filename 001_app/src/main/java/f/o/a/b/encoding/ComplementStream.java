/*
 * Encodes data by inverting every bit of each byte and passing the result through the shared
 * buffer; for example 0x0F becomes 0xF0.
 */
package f.o.a.b.encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ComplementStream extends BufferedPrinterStream {
    public ComplementStream(OutputStream out) {
        this.out = out;
        this.buffer = new ByteArrayOutputStream();
    }

    @Override
    public void write(byte[] data) throws IOException {
        for (byte value : data) {
            writeChar((char) (value ^ -1));
        }
    }
}
