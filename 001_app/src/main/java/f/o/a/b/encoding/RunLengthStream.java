/*
 * Encodes data as run-length compressed hex text. Each byte is inverted and split into two 4-bit
 * nibbles, and runs of equal nibbles are written as count letters followed by one uppercase hex
 * digit. lastNibble and runCount persist across write calls, so a run can span them, and flush
 * writes the pending run before sending the buffer.
 */
package f.o.a.b.encoding;

import f.o.a.bluetooth.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RunLengthStream extends BufferedPrinterStream {
    /**
     * Count letters pair index by index with RUN_VALUES; both tables must stay the same length and
     * in descending order for the greedy loop in emitRun.
     */
    public static final char[] RUN_CODES = {'y', 'x', 'w', 'v', 'u', 't', 's', 'r', 'q', 'p', 'o', 'n', 'm', 'l', 'k', 'j', 'i', 'h', 'g', 'Y', 'X', 'W', 'V', 'U', 'T', 'S', 'R', 'Q', 'P', 'O', 'N', 'M', 'L', 'K', 'J', 'I', 'H', 'G'};
    public static final int[] RUN_VALUES = {380, 360, 340, 320, 300, 280, 260, 240, 220, 200, 180, 160, 140, 120, 100, 80, 60, 40, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    public byte lastNibble = 0;
    public int runCount = 0;

    @Override
    public void flush() throws IOException {
        if (this.runCount > 0) {
            // The count is reset after the run is written; the stale lastNibble does no harm
            // because it is overwritten whenever runCount is 0.
            try {
                emitRun();
                this.runCount = 0;
            } catch (ConnectionException ex) {
                throw new IOException(ex.getMessage());
            }
        }
        super.flush();
    }

    @Override
    public void write(byte[] data) throws IOException {
        for (int i = 0; i < data.length; i++) {
            byte dataByte = data[i];
            // The high nibble comes first; for example byte 0x0F inverts to 0xF0, giving nibble F,
            // then 0.
            for (int n : new byte[]{(byte) ((~dataByte >> 4) & 15), (byte) ((~dataByte) & 15)}) {
                if (this.runCount == 0) {
                    this.lastNibble = (byte) n;
                } else if (this.lastNibble != n) {
                    try {
                        emitRun();
                        this.lastNibble = (byte) n;
                        this.runCount = 1;
                    } catch (ConnectionException ex) {
                        throw new IOException(ex.getMessage());
                    }
                    continue;
                }
                this.runCount++;
            }
        }
    }

    public RunLengthStream(OutputStream out) {
        this.out = out;
        this.buffer = new ByteArrayOutputStream();
    }

    // writes the run length as repeat-count characters, then the nibble as a hex digit
    public final void emitRun() throws IOException, ConnectionException {
        // A run of 1 is written as the bare hex digit.
        if (this.runCount > 1) {
            int hundreds = 0;
            int tensAndOnes = this.runCount;
            // Each full 400 becomes one 'z', and the rest is built greedily with each table entry
            // used at most once. A run of 425 gives 'z', then 'g' for 20, then 'K' for 5.
            while (tensAndOnes >= 400) {
                hundreds++;
                tensAndOnes -= 400;
            }
            for (int i = 0; i < hundreds; i++) {
                writeChar('z');
            }
            int index = 0;
            while (true) {
                int[] values = RUN_VALUES;
                if (index >= values.length) {
                    break;
                }
                if (tensAndOnes >= values[index]) {
                    writeChar(RUN_CODES[index]);
                    tensAndOnes -= RUN_VALUES[index];
                }
                index++;
            }
        }
        writeChar(Integer.toHexString(this.lastNibble & 15).toUpperCase().charAt(0));
    }
}
