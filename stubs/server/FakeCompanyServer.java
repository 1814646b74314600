// Stands in for the company server the app talks to: HTTPS on loopback (the data service
// /webservice/DataUploadService.ashx with c=<operation>, /api/<Ctl>/<Method>, /<operation>, the
// first-run files under /PDA/<company>/ and uploaded files), and the comm.packet socket protocol on a
// second port; the same requests over plain HTTP on a third port (the app's http:// hosts: the WeChat binding
// service wx.<name>.example, the help videos' watch-time report api.example). Settings: -Dserver.host
// (127.0.0.1), -Dserver.port (8443), -Dserver.socketPort (9006), -Dserver.httpPort (0 = a free one),
// -Dserver.seed (stubs/server/seed.sql). Start: server.FakeCompanyServer.main or start().
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FakeCompanyServer {
    /** The one DES key of the app and this server (the app's replies are decrypted with it). */
    public static final String DES_KEY = "YOUR_KEY";
    static final byte[] IV = {0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};

    static HttpsServer https;
    static HttpServer http;
    static ServerSocket socket;
    static Ops ops;

    private FakeCompanyServer() {
    }

    public static void main(String[] args) throws Exception {
        int[] ports = start();
        System.out.println("company server: https://" + host() + ":" + ports[0] + "/ (company code 127, user demo/123456), socket port " + ports[1] + ", http port " + ports[2]);
    }

    static String host() {
        return System.getProperty("server.host", "127.0.0.1");
    }

    /** Starts the listeners on loopback with a fresh copy of the seed data; returns {https port, socket port, http port}. */
    public static synchronized int[] start() throws Exception {
        if (https != null) {
            return new int[]{https.getAddress().getPort(), socket.getLocalPort(), http.getAddress().getPort()};
        }
        System.setProperty("java.awt.headless", "true");
        ops = new Ops(seedPath());
        InetAddress address = InetAddress.getByName(host());
        socket = new ServerSocket(Integer.getInteger("server.socketPort", 9006), 50, address);
        ops.socketPort = socket.getLocalPort();
        https = HttpsServer.create(new InetSocketAddress(address, Integer.getInteger("server.port", 8443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", FakeCompanyServer::handle);
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "company-https");
            t.setDaemon(true);
            return t;
        }));
        https.start();
        http = HttpServer.create(new InetSocketAddress(address, Integer.getInteger("server.httpPort", 0)), 50);
        http.createContext("/", FakeCompanyServer::handle);
        http.setExecutor(https.getExecutor());
        http.start();
        for (Map<String, String> gs : ops.rows("SELECT SRV_ZD ZD FROM XS_GSDA WHERE SRV_ZD <> ''")) {
            ops.putFile("/PDA/" + gs.get("ZD") + "/GongZhang.jpg", jpeg(new Color(200, 30, 30)));
            ops.putFile("/PDA/" + gs.get("ZD") + "/PTGongZhang.jpg", jpeg(new Color(30, 60, 200)));
        }
        ServerSocket listener = socket;
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    Thread t = new Thread(() -> serve(client), "company-socket-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "company-socket");
        accept.setDaemon(true);
        accept.start();
        return new int[]{https.getAddress().getPort(), socket.getLocalPort(), http.getAddress().getPort()};
    }

    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            try {
                socket.close();
                ops.db.close();
            } catch (Exception e) {
                // already closed
            }
            https = null;
        }
    }

    /** -Dserver.seed, else stubs/server/seed.sql under the working directory or one of its parents. */
    static String seedPath() {
        String given = System.getProperty("server.seed");
        if (given != null) {
            return given;
        }
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File seed = new File(dir, "stubs/server/seed.sql");
            if (seed.isFile()) {
                return seed.getPath();
            }
        }
        throw new IllegalStateException("stubs/server/seed.sql not found; set -Dserver.seed");
    }

    /** A self-signed certificate for the host, made with the JDK's keytool into a temporary keystore. */
    static SSLContext sslContext() throws Exception {
        File store = File.createTempFile("company-server", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + host(), "-ext", "SAN=ip:127.0.0.1,dns:localhost" + System.getProperty("server.names", "").replaceAll("([^,]+),?", ",dns:$1"),
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool: " + new String(out, StandardCharsets.UTF_8));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static byte[] jpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 160, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ DES as the app's DesUtils does it

    static String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The app's sources name the one company key under several 8-byte placeholders (YOUR_KEY, CHANGEME,
     * KEY_HERE); a request is read with whichever of them it was sent with. Replies use DES_KEY.
     */
    static final String[] REQUEST_KEYS = {DES_KEY, "CHANGEME", "KEY_HERE"};

    static String decrypt(String text) throws Exception {
        Exception failure = null;
        for (String key : REQUEST_KEYS) {
            try {
                byte[] plain = des(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(text));
                // a wrong key can still end in valid padding: its text is not clean UTF-8
                String t = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(plain)).toString();
                if (t.chars().noneMatch(ch -> Character.isISOControl(ch) && !Character.isWhitespace(ch))) {
                    return t;
                }
            } catch (GeneralSecurityException | java.nio.charset.CharacterCodingException e) {
                failure = e;
            }
        }
        if (failure == null) {
            throw new javax.crypto.BadPaddingException("no key reads the request");
        }
        throw failure;
    }

    static Cipher des(int mode) throws Exception {
        return des(mode, DES_KEY);
    }

    static Cipher des(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES"), new IvParameterSpec(IV));
        return c;
    }

    /** The request JSON of a field: plain JSON, else DES text (encrypted[0] is then set), else the text itself. */
    static JsonElement json(String text, boolean[] encrypted) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            if (t.startsWith("{") || t.startsWith("[")) {
                return JsonParser.parseString(t);
            }
        } catch (RuntimeException e) {
            // not JSON after all
        }
        try {
            String plain = decrypt(t);
            encrypted[0] = true;
            return json(plain, new boolean[1]);
        } catch (Exception e) {
            return new com.google.gson.JsonPrimitive(t);
        }
    }

    // ------------------------------------------------------------------ HTTPS

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) {
                get(ex, path);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).trim(), fields, files);
            } else if (type != null && type.startsWith("application/json")) {
                // ArchiveDownloader.postJson: the fields as one JSON object, param URL-encoded
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    fields.put(e.getKey(), URLDecoder.decode(e.getValue().getAsString(), "UTF-8"));
                }
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    if (pair.contains("=")) {
                        fields.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                                URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
                    }
                }
                if (fields.containsKey("param")) {
                    fields.put("param", URLDecoder.decode(fields.get("param"), "UTF-8"));
                }
            }
            String op = fields.remove("c");
            if (path.startsWith("/api/")) {
                op = "api_" + String.join("_", List.of(path.substring(5).split("/")));
            } else if (!path.endsWith(".ashx") && path.length() > 1) {
                op = path.substring(path.lastIndexOf('/') + 1);
            }
            boolean[] encrypted = {fields.containsKey("dlyhm")};
            JsonElement request = json(fields.containsKey("param") ? fields.remove("param") : fields.remove("data"), encrypted);
            Map<String, String> who = Map.of("dlyhm", String.valueOf(fields.remove("dlyhm")), "host", String.valueOf(ex.getRequestHeaders().getFirst("Host")));
            fields.remove("mobileId");
            JsonObject reply = op.equalsIgnoreCase("fileupload")
                    ? ops.upload(request, files.isEmpty() ? null : files.values().iterator().next(),
                        files.isEmpty() ? "" : files.keySet().iterator().next())
                    : ops.call(op, 0, request, fields, who);
            String text = reply.toString();
            send(ex, 200, "text/plain; charset=utf-8", (encrypted[0] ? encrypt(text) : text).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /PDA/<company>/PrivateConfig.xml is made from the company's record and the address asked; other paths are stored files. */
    static void get(HttpExchange ex, String path) throws Exception {
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[1].equals("PDA") && parts[3].equals("PrivateConfig.xml")) {
            List<Map<String, String>> gs = ops.rows("SELECT SRV_COMPANYID CID, SRV_DEVICE DEV, SRV_PRINTER PRN FROM XS_GSDA WHERE LOWER(SRV_ZD) = LOWER(?)", parts[2]);
            if (!gs.isEmpty()) {
                String hostHeader = ex.getRequestHeaders().getFirst("Host");
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Application><Config>"
                        + "<ServerAddress Address=\"" + (hostHeader != null ? hostHeader : host()) + "\"/>"
                        + "<CompanyID ID=\"" + gs.get(0).get("CID") + "\"/><Update Gxsj=\"1900-01-01\"/>"
                        + "<Device Type=\"" + gs.get(0).get("DEV") + "\"/><Printer Value=\"" + gs.get(0).get("PRN") + "\"/>"
                        + "<LastLogin Name=\"\"/></Config></Application>\n";
                send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        byte[] data = path.contains("..") ? null : ops.file(path);
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", data);
        }
    }

    /** Parts of a multipart body: text values URL-decoded, file parts by their (URL-decoded) file name. */
    static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String sep = "--" + boundary;
        for (String part : all.split(java.util.regex.Pattern.quote(sep))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (file.find()) {
                files.put(URLDecoder.decode(file.group(1), "UTF-8"), value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name.group(1), URLDecoder.decode(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), "UTF-8"));
            }
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    // ------------------------------------------------------------------ the comm.packet socket protocol

    /**
     * Packets both ways: three little-endian int32 (0, 1, command code), int32 check (the length), a zero
     * byte, a type byte (0 = ok), int32 length and the UTF-8 text. Downloads answer the gzip of the reply
     * object; the other commands its JSON text (type 1 when its code is not 0).
     */
    static void serve(Socket client) {
        try (client; DataInputStream in = new DataInputStream(client.getInputStream())) {
            OutputStream out = client.getOutputStream();
            byte[] head = new byte[22];
            while (true) {
                try {
                    in.readFully(head);
                } catch (IOException e) {
                    return;
                }
                int code = le(head, 8);
                byte[] data = new byte[le(head, 18)];
                in.readFully(data);
                String text = new String(data, StandardCharsets.UTF_8);
                JsonObject reply;
                byte[] payload;
                if (code == 10001 && !text.startsWith("[") && !text.startsWith("{") && text.split("\\*", -1).length == 3) {
                    // login: "timeKey*userName*password"
                    String[] f = text.split("\\*", -1);
                    JsonObject p = new JsonObject();
                    p.addProperty("lastKey", f[0]);
                    p.addProperty("userName", f[1]);
                    p.addProperty("userPwd", f[2]);
                    reply = ops.call("yhlogin", 0, p, Map.of(), Map.of());
                    payload = reply.toString().getBytes(StandardCharsets.UTF_8);
                } else if (code == 10104 || code == 7001) {
                    JsonElement request = code == 7001 ? new com.google.gson.JsonPrimitive(text) : json(text, new boolean[1]);
                    reply = ops.call(code == 7001 ? "query_fenxiao_update_info" : "api_user_testonline", 0, request, Map.of(), Map.of());
                    payload = reply.get("remark").getAsString().getBytes(StandardCharsets.UTF_8);
                } else {
                    Map<String, String> def = ops.first("SELECT KIND, ARG FROM SRV_OP WHERE CODE = ?", String.valueOf(code));
                    reply = ops.call(null, code, json(text, new boolean[1]), Map.of(), Map.of());
                    boolean download = def != null && def.get("KIND").equals("Q");
                    if (download && def.get("ARG").equals("1")) {
                        payload = reply.get("remark").getAsString().getBytes(StandardCharsets.UTF_8);
                    } else if (download && reply.get("code").getAsInt() == 0) {
                        payload = gzip(reply.toString().getBytes(StandardCharsets.UTF_8));
                    } else {
                        payload = (download ? reply.get("name").getAsString() : reply.toString()).getBytes(StandardCharsets.UTF_8);
                    }
                }
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                for (int v : new int[]{0, 1, code, payload.length}) {
                    packet.write(le(v));
                }
                packet.write(0);
                packet.write(reply.get("code").getAsInt() == 0 ? 0 : 1);
                packet.write(le(payload.length));
                packet.write(payload);
                out.write(packet.toByteArray());
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    static int le(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }
}
