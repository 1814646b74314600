// Stand-in for the vendor serial barcode scanner's com.example.scandemo.SerialPort (JNI over
// /dev/ttyS* in the real device). There is no serial port here: each trigger "reads" the barcode
// given by the system property "fenxiao.scan.code" (nothing when it is unset), followed by CR LF,
// into the port's input stream.
package com.example.scandemo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialPort {
    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    private final InputStream inputStream = new InputStream() {
        private byte[] current = new byte[0];
        private int pos;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                if (pos >= current.length) {
                    current = incoming.take();
                    pos = 0;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            int n = Math.min(len, current.length - pos);
            System.arraycopy(current, pos, b, off, n);
            pos += n;
            return n;
        }
    };
    private final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int b) {
        }
    };

    /** Whether the scan trigger is on (the app switches it off again after a timeout). */
    public boolean trigerOn;
    private boolean powered;

    public SerialPort(int port, int baudrate) throws SecurityException, IOException {
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void scanerpoweron() {
        powered = true;
    }

    public void scanerpoweroff() {
        powered = false;
    }

    public void scanertrigeron() {
        String code = System.getProperty("fenxiao.scan.code");
        if (powered && code != null && !code.isEmpty()) {
            incoming.add((code + "\r\n").getBytes(Charset.forName("GB2312")));
        }
    }

    public void scanertrigeroff() {
    }
}
