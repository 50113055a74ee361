package com.bralevex.releaseapp;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class ProbeTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int token;
    public final int pageElapsed;
    public final int docElapsed;
    public final LocalServer server;

    public ProbeTask(final MainActivity activity, final int token, final int pageMs, final int docMs, final LocalServer s) {
        this.mode = 0;
        this.activity = activity;
        this.token = token;
        this.pageElapsed = pageMs;
        this.docElapsed = docMs;
        this.server = s;
    }

    /**
     * The parameter order differs from the mode 0 constructor; that order picks the mode.
     */
    public ProbeTask(final MainActivity activity, final LocalServer server, final int token, final int pageMs, final int docMs) {
        this.mode = 1;
        this.activity = activity;
        this.server = server;
        this.token = token;
        this.pageElapsed = pageMs;
        this.docElapsed = docMs;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // A newer load changes loadGeneration, so stale checks and checks after pageReady
                // stop here.
                if (this.token != this.activity.loadGeneration || this.activity.pageLoaded) {
                    return;
                }

                if (this.activity.docDone) {
                    // Once the document is done, pageReady gets one more 10 s wait: 0 becomes
                    // 10000, which fails this test next time.
                    if (pageElapsed < 10000) {
                        this.activity.scheduleLoadCheck(this.server, this.token, this.docElapsed + 10000, pageElapsed + 10000);
                    } else {
                        MainActivity.logLoadWait(this.activity, "页面没打开（文档走完但没收到 pageReady）", this.docElapsed);
                        // true means abandonBadServer took over, so no status is shown.
                        if (!MainActivity.abandonBadServer(this.activity)) {
                            MainActivity.postStatusToUi(this.activity, "页面没打开。本机地址：" + this.server.getAddress());
                        }
                    }

                    return;
                }

                // With the document unfinished, recheck every 10 s up to 60 s, then ask the server
                // instead of waiting blindly.
                if (docElapsed < 60000) {
                    this.activity.scheduleLoadCheck(this.server, this.token, docElapsed + 10000, this.pageElapsed);
                } else {
                    MainActivity.logLoadWait(this.activity, "文档还没走完，去问本机服务" , docElapsed);
                    // Runs on its own thread because the probe can block for about 6 s.
                    new Thread(new ProbeTask(activity, server, token, this.docElapsed, this.pageElapsed), "shell-probe").start();
                }
                break;

            default:
                // 直接向本机服务发一个 HEAD 请求，看它是否还活着
                boolean alive = false;
                Socket socket = null;

                try {
                    socket = new Socket();
                    InetAddress loopback = InetAddress.getByName("127.0.0.1");
                    // 3 s connect plus 3 s read timeout bound the probe to roughly 6 s.
                    socket.connect(new InetSocketAddress(loopback, this.server.port), 3000);
                    socket.setSoTimeout(3000);
                    OutputStream out = socket.getOutputStream();
                    // Connection: close makes the server end the reply after the status.
                    String request = "HEAD /index.html HTTP/1.1\r\n" +
                            "Host: 127.0.0.1\r\n" +
                            "Connection: close\r\n" +
                            "\r\n";
                    out.write(request.getBytes("US-ASCII"));
                    out.flush();
                    String statusLine = LocalServer.readLine(socket.getInputStream());
                    // Any status line containing " 200" counts as alive; no reply or an exception
                    // counts as dead.
                    alive = statusLine != null && statusLine.contains(" 200");
                } catch (final Exception ignored) {
                } finally {
                    LocalServer.closeQuietly(socket);
                }

                // The result is handled back on the WebView's thread.
                this.activity.webView.post(new ProbeResultTask(this, alive));
        }
    }
}
