package app.customer.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * The other hosts the app names (help videos https://service.example, the watch-time report http://api.example, the
 * WeChat binding service http://wx.<name>.example) reach this test's server replacement, as the start's hosts file
 * makes them: the device's proxy selector sends http:// requests of a *.example host to the server's plain HTTP port
 * and tunnels https:// ones (CONNECT) to its HTTPS port.
 */
public final class HostRoutes {
    private HostRoutes() {
    }

    /** Routes the *.example hosts to the running server; returns the selector to put back after the test. */
    public static ProxySelector route() throws Exception {
        // Port 0 lets the system pick a free port; the selector below reads it back with
        // getLocalPort.
        int[] ports = server.FakeCompanyServer.start(); // the running server's {https, socket, http} ports
        ServerSocket tunnel = new ServerSocket(0);
        Thread accept = new Thread(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    InputStream in = client.getInputStream();
                    // Keeps the last four bytes read, so the loop stops right after the CRLF CRLF
                    // that ends the CONNECT headers and leaves the TLS bytes that follow in the
                    // stream for the pipe.
                    int last = 0, c;
                    while ((c = in.read()) >= 0) { // the CONNECT request, up to its empty line
                        last = (last << 8 | c) & 0xffffffff;
                        if (last == 0x0d0a0d0a) break;
                    }
                    // Every tunnel goes to the server's HTTPS port, whatever host the CONNECT
                    // names.
                    Socket target = new Socket("127.0.0.1", ports[0]);
                    // Sent only once the server socket is open; if that connect fails, the catch
                    // skips it and the loop accepts the next client.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // One thread per direction, so this loop is free to accept the next tunnel at
                    // once.
                    pipe(in, target.getOutputStream());
                    pipe(target.getInputStream(), client.getOutputStream());
                } catch (IOException e) {
                    // closed
                }
            }
        }, "other-hosts-tunnel");
        // A daemon thread, so it never keeps the test JVM alive.
        accept.setDaemon(true);
        accept.start();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector route = new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if (uri.getHost() != null && uri.getHost().endsWith(".example")) {
                    int to = "https".equals(uri.getScheme()) ? tunnel.getLocalPort() : ports[2];
                    return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", to)));
                }
                // Any other host follows the selector that was in place before, or goes direct
                // when there was none.
                return system == null ? List.of(Proxy.NO_PROXY) : system.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        };
        ProxySelector.setDefault(route);
        // May be null; setting null back afterwards is how the earlier state is restored.
        return system;
    }

    static void pipe(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[8192];
            try {
                // read returns -1 at the end of the stream and never 0 for this buffer, so the
                // loop ends only there.
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                    out.flush();
                }
                // Closing a socket's stream closes the socket, so the end of either direction ends
                // the whole tunnel.
                out.close();
            } catch (IOException e) {
                // closed
            }
        }, "other-hosts-pipe");
        t.setDaemon(true);
        t.start();
    }
}
