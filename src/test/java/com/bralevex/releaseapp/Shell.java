package com.bralevex.releaseapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as the launcher does and waits for its local server's first page load. */
final class Shell {
    static ActivityController<MainActivity> controller;

    static MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return waitForServer(controller.get());
    }

    static MainActivity waitForServer(MainActivity a) throws Exception {
        until(() -> a.loadGeneration > 0);
        assertNotNull(a.webView == null ? "no web view" : String.valueOf(a.statusText.getText()), a.localServer);
        idle();
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the UI thread until the condition holds, for 10 s at most; the caller asserts what it waited for. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
    }

    /** One raw HTTP exchange with the local server; the whole answer as text. */
    static String raw(LocalServer s, String request) throws Exception {
        try (Socket c = new Socket("127.0.0.1", s.port)) {
            OutputStream out = c.getOutputStream();
            out.write(request.getBytes("UTF-8"));
            out.flush();
            return new String(ReleaseUtils.readAllBytes(c.getInputStream()), "UTF-8");
        }
    }

    /** A plain file server on 127.0.0.1 answering each path (without its query) from files; 404 otherwise. */
    static HttpServer files(Map<String, byte[]> files) throws Exception {
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        h.createContext("/", x -> {
            byte[] b = files.get(x.getRequestURI().getPath());
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        h.start();
        return h;
    }

    /** The last script the page was asked to run. */
    static String lastScript(MainActivity a) { return shadowOf(a.webView).getLastEvaluatedJavascript(); }

    /** The bridge the page sees as AndroidShell. */
    static JsBridge bridge(MainActivity a) { return (JsBridge) shadowOf(a.webView).getJavascriptInterface("AndroidShell"); }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the UI thread until the page is asked to run a script that starts with prefix; that script. */
    static String await(MainActivity a, String prefix) throws Exception {
        until(() -> lastScript(a) != null && lastScript(a).startsWith(prefix));
        String js = lastScript(a);
        if (js == null || !js.startsWith(prefix)) throw new AssertionError("no script " + prefix + ", last: " + js);
        return js;
    }

    /** The answer the page's __atNut hook gets for a call. */
    static String nut(MainActivity a, Runnable call) throws Exception {
        a.webView.evaluateJavascript("", null);
        call.run();
        String js = await(a, "window.__atNut&&window.__atNut(");
        return js.substring(js.indexOf('(') + 2, js.length() - 2);
    }
}
