/*
 * Serves the page's files to the WebView over HTTP on the loopback address only. start binds the
 * socket and hands the server to a daemon thread. The static helpers are the steps of one request:
 * readLine reads the request line, parsePath turns it into a root-relative path or null, loadFile
 * gets the bytes, contentType picks the MIME type and sendResponse writes the answer.
 */
package com.bralevex.releaseapp;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 本机页面服务：只听 127.0.0.1，给 WebView 送网页文件。
 * 热更目录 hotRoot 在时从它读，否则从 assets/web 读。
 */
public final class LocalServer {
    public static final byte[] EMPTY = new byte[0];

    public final MainActivity activity;
    public final ServerSocket serverSocket;
    public final int port;
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Null means assets are used. Each loadFile reads this once, so a swap applies from the next
     * request.
     */
    public final AtomicReference<File> hotRoot;
    public volatile boolean stopped;

    private LocalServer(MainActivity activity, ServerSocket serverSocket, File hotDir) {
        this.activity = activity;
        this.serverSocket = serverSocket;
        // Read from the socket, so after a bind to port 0 this holds the port the system chose,
        // not zero.
        this.port = serverSocket.getLocalPort();
        this.hotRoot = new AtomicReference<File>(hotDir);
    }

    // 先试上次的端口，占用或没有时让系统给一个空闲端口；接收循环跑在自己的线程上
    public static LocalServer start(MainActivity activity, File hotDir, int savedPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket ss = null;
        if (savedPort > 0) {
            // A taken saved port throws here. Dropping the exception falls through to the
            // free-port bind below.
            try { ss = new ServerSocket(savedPort, 50, loopback); } catch (IOException taken) { }
        }
        if (ss == null) ss = new ServerSocket(0, 50, loopback);
        LocalServer s = new LocalServer(activity, ss, hotDir);
        Thread t = new Thread(new ReleaseTask(s, 1), "localserver");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + port + "/"; }

    public String getAddress() { return "127.0.0.1:" + port; }

    // 找不到文件返回 null
    public byte[] loadFile(String path) {
        try {
            File root = hotRoot.get();
            if (root != null) {
                File f = new File(root, path);
                // With a hot root, assets are never consulted: a file missing there, or a
                // directory, gives null even if assets/web has it.
                return f.isFile() ? ReleaseUtils.readAllBytes(new FileInputStream(f)) : null;
            }
            return ReleaseUtils.readAllBytes(activity.getAssets().open("web/" + path));
        } catch (IOException e) {
            return null;
        }
    }

    // 读一行（去掉 \r\n）；流已结束且什么都没读到时返回 null
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Bytes are gathered and decoded once, so no multi-byte UTF-8 character is split. Every \r
        // is dropped wherever it appears.
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        // A blank line, such as the one ending the headers, returns an empty string. A last line
        // without a newline is still returned.
        if (c < 0 && line.size() == 0) return null;
        return line.toString("UTF-8");
    }

    // "GET /a/b.js?v=1 HTTP/1.1" → "a/b.js"；"/" 即 index.html；格式不对或想跳出根目录返回 null
    public static String parsePath(String requestLine) {
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        // A line with fewer than three space-separated parts, as in "garbage", gives null.
        if (parts.length < 3 || !parts[1].startsWith("/")) return null;
        String p = parts[1];
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        // Decoded before the checks below, so %2e%2e is caught as .. as well.
        p = Uri.decode(p).substring(1);
        // "GET /docs/ HTTP/1.1" gives "docs/index.html".
        if (p.length() == 0 || p.endsWith("/")) p += "index.html";
        // Slashes on both ends catch .. at the start or end as well: "a/../../x" becomes
        // "/a/../../x/", which contains "/../", so null. "//etc" and any backslash give null too.
        if (p.startsWith("/") || p.indexOf('\\') >= 0 || ("/" + p + "/").indexOf("/../") >= 0) return null;
        return p;
    }

    public static void sendResponse(Socket s, int code, String contentType, byte[] body) throws IOException {
        // Content-Length is body.length, so body must not be null. Any code other than 200 and 404
        // reads Bad Request.
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request";
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(head.getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    public static String contentType(String path) {
        // Lower-cased first, so "LOGO.PNG" gets image/png. Unlisted endings get
        // application/octet-stream.
        String p = path.toLowerCase();
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html; charset=utf-8";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript; charset=utf-8";
        if (p.endsWith(".css")) return "text/css; charset=utf-8";
        if (p.endsWith(".json")) return "application/json; charset=utf-8";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".ico")) return "image/x-icon";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".ttf")) return "font/ttf";
        if (p.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    public static void closeQuietly(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) { }
    }
}
