/*
 * Stand-in for the two https services the app calls and that can't be had here:
 * - the WebDAV folder https://dav.jianguoyun.com/dav/release-method/ and its file gain-book.txt
 *   (MKCOL, PUT, GET, Basic auth for the one account it is given);
 * - the stats collector https://your-env-id.service.tcloudbase.com/channel-stats (POST; it keeps every body).
 * It listens on 127.0.0.1:443 with the certificate the build makes for both names (-Dstub.keystore); the test JVM
 * maps the names to 127.0.0.1 (-Djdk.net.hosts.file) and trusts that certificate. Tests start and close it.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudStub implements Closeable {
    static final String DIR = "/dav/release-method/";
    static final String BOOK = DIR + "gain-book.txt";

    /** Every body POSTed to /channel-stats, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** Whether the folder exists, and what gain-book.txt holds (null: no file). */
    public volatile boolean folder;
    public volatile byte[] book;

    private final String auth;
    private final ServerSocket server;

    public CloudStub(String user, String pass) throws Exception {
        auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        char[] pw = System.getProperty("stub.pass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443));
        Thread t = new Thread(this::serve, "cloud-stub");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                handle(s);
            } catch (IOException e) {
                // a client that went away; the next one is served
            }
        }
    }

    private void handle(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        String[] request = line(in).split(" ");
        String authorization = null;
        int length = 0;
        for (String h; (h = line(in)).length() > 0; ) {
            int c = h.indexOf(':');
            String name = h.substring(0, c).trim().toLowerCase(), value = h.substring(c + 1).trim();
            if (name.equals("authorization")) authorization = value;
            if (name.equals("content-length")) length = Integer.parseInt(value);
        }
        byte[] body = in.readNBytes(length);
        String method = request[0], path = request[1];

        if (method.equals("POST") && path.equals("/channel-stats")) {
            reports.add(new String(body, StandardCharsets.UTF_8));
            reply(s, 200, new byte[0]);
        } else if (!path.startsWith(DIR)) {
            reply(s, 404, new byte[0]);
        } else if (!auth.equals(authorization)) {
            reply(s, 401, new byte[0]);
        } else if (method.equals("MKCOL") && path.equals(DIR)) {
            reply(s, folder ? 405 : 201, new byte[0]);
            folder = true;
        } else if (method.equals("PUT") && path.equals(BOOK)) {
            if (!folder) { reply(s, 409, new byte[0]); return; }
            int code = book == null ? 201 : 204;
            book = body;
            reply(s, code, new byte[0]);
        } else if (method.equals("GET") && path.equals(BOOK)) {
            byte[] b = book;
            reply(s, b == null ? 404 : 200, b == null ? new byte[0] : b);
        } else {
            reply(s, 405, new byte[0]);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.US_ASCII);
    }

    private static void reply(Socket s, int code, byte[] body) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + code + " Stub\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    @Override
    public void close() throws IOException { server.close(); }
}
