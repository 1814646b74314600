package app.net.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.config.TextTriple;
import lombok.SneakyThrows;
import comm.listener.ScanListener;
import comm.packet.Header;
import comm.packet.Packet;
import d.t.JsonUtil;

/**
 * Direct TCP connection to the server, used when the HTTP service fails.
 *
 * Request and reply packets share one layout: the 12-byte {@link Header} (request: third = the
 * command code, second = 1), an int32 check value (the payload length), a zero byte, a type byte
 * (0 = ok, otherwise the payload is the error text), the int32 payload length and the payload
 * (UTF-8 text; compressed bytes for downloads). Integers are little-endian.
 */
public class SocketClient {

    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 60000;
    /** Command code of the login request: "key*userName*password". */
    public static final int LOGIN_CODE = 10001;

    public String host;
    public int port;
    public Socket socket;
    /** Told about the bytes received while a reply is read. */
    public ScanListener progressListener;

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** True when a TCP connection to the address can be opened within the timeout. */
    public static boolean isReachable(String host, int port) {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(host, port), 3000);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @SneakyThrows
    public void connect() {
        if (isConnected()) {
            return;
        }
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        socket.setSoTimeout(READ_TIMEOUT);
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed by the server
            }
            socket = null;
        }
    }

    public void close() {
        disconnect();
    }

    /** Logs in with the time key, user name and password; the reply text is the user record. */
    @SneakyThrows
    public Packet login(TextTriple info) {
        return sendQuery(LOGIN_CODE, info.title + "*" + info.subtitle + "*" + info.detail);
    }

    /** Sends a command with its text and returns the reply packet. */
    @SneakyThrows
    public Packet sendQuery(int code, String text) {
        byte[] reply = exchange(code, text);
        return new Packet(reply);
    }

    /** Sends a download command; returns the reply payload (gzip data) or throws its error. */
    @SneakyThrows
    public byte[] downloadData(int code, String param) {
        byte[] reply = exchange(code, param);
        byte[] head = new byte[4];
        System.arraycopy(reply, 18, head, 0, 4);
        int length = JsonUtil.bytesToInt(head);
        byte[] payload = new byte[length];
        System.arraycopy(reply, 22, payload, 0, length);
        if (reply[17] != 0) {
            throw new IOException(new String(payload, StandardCharsets.UTF_8));
        }
        return payload;
    }

    @SneakyThrows
    public byte[] request(int code, String param) {
        return downloadData(code, param);
    }

    /** Writes one request packet and reads the whole reply packet (header included). */
    public synchronized byte[] exchange(int code, String text) throws IOException {
        connect();
        byte[] body = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packet = new ByteArrayOutputStream(22 + body.length);
        packet.write(new Header(code, 1).toBytes());
        packet.write(JsonUtil.intToBytes(body.length));
        packet.write(0);
        packet.write(0);
        packet.write(JsonUtil.intToBytes(body.length));
        packet.write(body);
        try {
            OutputStream out = socket.getOutputStream();
            out.write(packet.toByteArray());
            out.flush();

            InputStream in = socket.getInputStream();
            byte[] head = readFully(in, 22, 22);
            byte[] lengthBytes = new byte[4];
            System.arraycopy(head, 18, lengthBytes, 0, 4);
            int length = JsonUtil.bytesToInt(lengthBytes);
            byte[] payload = readFully(in, length, length);
            byte[] reply = new byte[22 + length];
            System.arraycopy(head, 0, reply, 0, 22);
            System.arraycopy(payload, 0, reply, 22, length);
            return reply;
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    public byte[] readFully(InputStream in, int count, long total) throws IOException {
        byte[] data = new byte[count];
        int read = 0;
        while (read < count) {
            int n = in.read(data, read, count - read);
            if (n < 0) {
                throw new IOException("连接已被服务器关闭。");
            }
            read += n;
            if (progressListener != null && count > 22) {
                progressListener.onProgress(total, read);
            }
        }
        return data;
    }
}
