/*
 * Robolectric tests that drive MainActivity through its own duties: the load watchdog, hot web
 * packages (rollback, download and refusal), back handling, crash logging, a disabled system
 * WebView and renderer crashes. Helpers seed the state that MainActivity and ReleaseUtils read at
 * start: a WebView package, a hot package in files/web-hot with its build under "applied" in the
 * "hotweb" preferences, and ReleaseUtils.baseUrl aimed at a local HTTP server. Time moves only
 * when a test idles the main looper, so watchdog delays are stepped by hand, while background work
 * is awaited with Shell.until. down() resets the static state after every test.
 */
package com.bralevex.releaseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The shell's own jobs: watchdog (3), hot update (4), back (16), crash (18), WebView missing (20), renderer gone (21). */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Captured when the class loads, before any test installs its own handler, so down() can put
     * the JVM's handler back after the crash test.
     */
    static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * These statics outlive a single test in the same JVM; resetting them keeps each test's start
     * state the same whatever order the tests run in.
     */
    @After public void down() {
        ReleaseUtils.baseUrl = null;
        MainActivity.renderCrashCount = 0;
        ShadowWebView.setCurrentWebViewPackage(null);
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
    }

    /** A WebView new enough for hot packages (major version 85 and up). */
    static void modernWebView() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(p);
    }

    /**
     * Lays out a hot package as an applied update would leave it: index.html inside files/web-hot
     * and its build under "applied". commit() writes synchronously, so the build is stored before
     * the activity starts and reads it.
     */
    static void installHot(String build, String html) throws Exception {
        modernWebView();
        Context c = RuntimeEnvironment.getApplication();
        File live = new File(c.getFilesDir(), "web-hot");
        live.mkdirs();
        try (FileOutputStream f = new FileOutputStream(new File(live, "index.html"))) { f.write(html.getBytes("UTF-8")); }
        c.getSharedPreferences("hotweb", 0).edit().putString("applied", build).commit();
    }

    /**
     * Sends a bare GET / to the activity's local server and returns the whole response, so a test
     * can tell the hot page from the bundled one by how the text ends.
     */
    static String page(MainActivity a) throws Exception { return Shell.raw(a.localServer, "GET / HTTP/1.1\r\n\r\n"); }

    /**
     * Advances the main looper's clock by ms, running every delayed post that falls due in that
     * span.
     */
    static void idleFor(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void watchdogShowsTheStatusWhenThePageNeverGetsReadyAndReloads() throws Exception {
        MainActivity a = Shell.start();
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, a.localServer.url());
        // At 15 s after onPageFinished with no ready signal the panel is still hidden; by 25 s it
        // shows, so the watchdog fires between those two points.
        idleFor(15_000);
        assertEquals(View.GONE, a.errorLayout.getVisibility());
        idleFor(10_000);
        assertEquals(View.VISIBLE, a.errorLayout.getVisibility());
        assertEquals("页面没打开。本机地址：" + a.localServer.getAddress(), a.statusText.getText().toString());

        // Child 2 of the error panel is clicked as the retry control; a retry must hide the panel,
        // raise loadGeneration by exactly one and reload the local server URL.
        int gen = a.loadGeneration;
        ((ViewGroup) a.errorLayout).getChildAt(2).performClick();
        assertEquals(View.GONE, a.errorLayout.getVisibility());
        assertEquals(gen + 1, a.loadGeneration);
        assertEquals(a.localServer.url(), shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void watchdogAsksTheServerAndJudgesASilentOneHung() throws Exception {
        MainActivity a = Shell.start();
        // With the listening socket closed, the watchdog's probe gets no answer; its verdict comes
        // back from another thread, hence Shell.until, and the expected text is the timeout
        // message rather than the not-opened one.
        a.localServer.serverSocket.close();
        idleFor(75_000);
        Shell.until(() -> a.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.errorLayout.getVisibility());
        assertEquals("打开超时。本机地址：" + a.localServer.getAddress(), a.statusText.getText().toString());
    }

    @Test
    public void badHotPackageIsDroppedOnceOnAMainFrameError() throws Exception {
        installHot("2026.12.17-r2", "<p>hot</p>");
        MainActivity a = Shell.start();
        assertTrue(page(a).endsWith("<p>hot</p>"));
        WebViewClient c = shadowOf(a.webView).getWebViewClient();
        WebResourceResponse failed = new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null);
        // A failing sub-resource (a.css, not the main frame) must leave the panel hidden; only
        // main-frame errors count.
        c.onReceivedHttpError(a.webView, BridgeTest.request(a.localServer.url() + "a.css", false), failed);
        assertEquals(View.GONE, a.errorLayout.getVisibility());

        int gen = a.loadGeneration;
        // First main-frame 500 while a hot package is live: the shell reloads, the bundled page
        // (with its WEB_BUILD stamp) is served again, web-hot is deleted off the main thread, and
        // the dropped build is stored under "bad".
        c.onReceivedHttpError(a.webView, BridgeTest.request(a.localServer.url(), true), failed);
        Shell.idle();
        assertEquals(gen + 1, a.loadGeneration);
        assertTrue(page(a).contains("const WEB_BUILD"));
        Context app = RuntimeEnvironment.getApplication();
        Shell.until(() -> !new File(app.getFilesDir(), "web-hot").exists());
        assertFalse(new File(app.getFilesDir(), "web-hot").exists());
        assertEquals("2026.12.17-r2", app.getSharedPreferences("hotweb", 0).getString("bad", ""));

        // A second main-frame error finds no hot package left to drop, so the panel shows with the
        // HTTP code; the drop happens only once.
        c.onReceivedHttpError(a.webView, BridgeTest.request(a.localServer.url(), true), failed);
        Shell.idle();
        assertEquals(View.VISIBLE, a.errorLayout.getVisibility());
        assertEquals("页面没打开：HTTP 500", a.statusText.getText().toString());
    }

    /**
     * Builds a one-entry manifest for index.html with path p, byte count n and hash h. Example: a
     * 5-byte index hashed "ab" under build B gives
     * {"build":"B","files":[{"p":"index.html","n":5,"h":"ab"}]}.
     */
    static byte[] manifest(String build, byte[] index, String hash) throws Exception {
        return ("{\"build\":\"" + build + "\",\"files\":[{\"p\":\"index.html\",\"n\":" + index.length
                + ",\"h\":\"" + hash + "\"}]}").getBytes("UTF-8");
    }

    @Test
    public void hotUpdateLandsIsServedNextStartAndRefusesBadPackages() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        byte[] index = "<script>const WEB_BUILD = \"2026.12.17-r2\";</script><p>new</p>".getBytes("UTF-8");
        files.put("/", index);
        files.put("/hot/manifest.json", manifest("2026.12.17-r2", index, ReleaseUtils.sha256Hex(index)));
        HttpServer h = Shell.files(files);
        try {
            // Points ReleaseUtils at the local server, which serves the map by path, and the
            // modern WebView is set so the update is allowed.
            ReleaseUtils.baseUrl = "http://127.0.0.1:" + h.getAddress().getPort();
            modernWebView();
            MainActivity a = Shell.start();
            Context app = RuntimeEnvironment.getApplication();
            File live = new File(app.getFilesDir(), "web-hot");
            // The download lands in the background; the running activity keeps serving the bundled
            // page, and the new page appears only after this activity is destroyed and a fresh one
            // started.
            Shell.until(() -> app.getSharedPreferences("hotweb", 0).contains("applied"));
            assertEquals("2026.12.17-r2", app.getSharedPreferences("hotweb", 0).getString("applied", ""));
            assertTrue(new File(live, "index.html").isFile());
            assertFalse(page(a).contains("<p>new</p>"));
            Shell.controller.pause().stop().destroy();
            assertTrue(page(Shell.start()).endsWith("<p>new</p>"));

            // Resetting must delete the live package and record its build as bad.
            ReleaseUtils.resetHotWeb(Shell.controller.get());
            assertFalse(live.exists());
            assertEquals("2026.12.17-r2", app.getSharedPreferences("hotweb", 0).getString("bad", ""));

            // a wrong hash, a build stamp that does not match, an older revision: nothing lands
            byte[] r3 = "<script>const WEB_BUILD = \"2026.12.18-r3\";</script>".getBytes("UTF-8");
            files.put("/", r3);
            // The hash "00ff" does not match r3's bytes, so the hash check is what turns this one
            // away.
            files.put("/hot/manifest.json", manifest("2026.12.18-r3", r3, "00ff"));
            ReleaseUtils.applyHotUpdate(app);
            // Here the hash is right but the manifest says r4 while the page is stamped r3.
            files.put("/hot/manifest.json", manifest("2026.12.18-r4", r3, ReleaseUtils.sha256Hex(r3)));
            ReleaseUtils.applyHotUpdate(app);
            byte[] r0 = "<script>const WEB_BUILD = \"2026.12.01-r0\";</script>".getBytes("UTF-8");
            files.put("/", r0);
            // A correct, self-consistent package whose revision is older than the build marked
            // bad.
            files.put("/hot/manifest.json", manifest("2026.12.01-r0", r0, ReleaseUtils.sha256Hex(r0)));
            ReleaseUtils.applyHotUpdate(app);
            // After all three tries there is no live package, no leftover web-hot.tmp staging
            // folder and no "applied" build.
            assertFalse(live.exists());
            assertFalse(new File(app.getFilesDir(), "web-hot.tmp").exists());
            assertEquals("", app.getSharedPreferences("hotweb", 0).getString("applied", ""));
        } finally { h.stop(0); }
    }

    @Test
    public void backClosesThePanelThenAsksThePageThenFinishes() throws Exception {
        MainActivity a = Shell.start();
        // Back first closes a visible panel and does nothing else.
        a.errorLayout.setVisibility(View.VISIBLE);
        a.onBackPressed();
        assertEquals(View.GONE, a.errorLayout.getVisibility());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        // With the panel gone, back asks the page; an answer of "closed" (a JSON-quoted string)
        // means the page handled it, so the activity stays.
        assertEquals("window.__back?window.__back():'none'", Shell.lastScript(a));
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"closed\"");
        idleFor(600);
        assertFalse(a.isFinishing());

        // The third press is never answered, and after 600 ms the activity finishes on its own.
        a.onBackPressed();
        idleFor(600);
        assertTrue(a.isFinishing());
    }

    @Test
    public void crashIsLoggedAndHandedOn() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        // Installed before the activity starts so its crash handler wraps this one; each uncaught
        // exception must reach crash-log.txt and then be handed on, giving two entries.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        MainActivity a = Shell.start();
        for (String m : new String[] {"boom-1", "boom-2"}) {
            // join() makes the handler finish before the log is read.
            Thread t = new Thread(() -> { throw new IllegalStateException(m); });
            t.start();
            t.join();
        }
        String log = new String(ReleaseUtils.readAllBytes(new java.io.FileInputStream(new File(a.getFilesDir(), "crash-log.txt"))), "UTF-8");
        assertTrue(log, log.contains("boom-1") && log.contains("boom-2"));
        assertEquals(2, previous.size());
    }

    /** A device whose system WebView is disabled: making one throws. */
    @Implements(WebView.class)
    public static class ShadowBrokenWebView extends ShadowWebView {
        /**
         * Throwing from the constructor makes every WebView creation fail as on a device with the
         * system WebView disabled.
         */
        @Implementation
        protected void __constructor__(Context context) { throw new IllegalStateException("WebView disabled"); }
    }

    @Test
    @Config(shadows = ShadowBrokenWebView.class)
    public void missingWebViewShowsTheEnableScreen() throws Exception {
        // The package set here is what the enable screen's button opens in app-details settings.
        modernWebView();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(a.webView);
        LinearLayout missing = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, missing.getChildCount());
        missing.getChildAt(2).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.google.android.webview", settings.getDataString());
    }

    /**
     * A renderer exit that reports a crash, which is the case the shell recovers from.
     */
    static final class Gone extends RenderProcessGoneDetail {
        @Override public boolean didCrash() { return true; }
        @Override public int rendererPriorityAtExit() { return 0; }
    }

    @Test
    public void rendererGoneDropsTheHotPackageRecreatesAndGivesUpTheThirdTime() throws Exception {
        installHot("2026.12.17-r2", "<p>hot</p>");
        MainActivity a = Shell.start();
        WebView old = a.webView;
        // Returning true tells the WebView the loss was handled; the old view must be destroyed
        // and detached and the hot package dropped before the activity is recreated on the next
        // idle.
        assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, new Gone()));
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNull(old.getParent());
        assertNull(ReleaseUtils.getHotWebDir(a));
        Shell.idle();
        MainActivity b = Shell.controller.get();
        assertNotSame(a, b);
        Shell.waitForServer(b);
        assertTrue(page(b).contains("const WEB_BUILD"));

        // Two earlier crashes make this the third: instead of recreating, the shell shows the
        // panel and keeps the same activity.
        MainActivity.renderCrashCount = 2;
        shadowOf(b.webView).getWebViewClient().onRenderProcessGone(b.webView, new Gone());
        Shell.idle();
        assertEquals(View.VISIBLE, b.errorLayout.getVisibility());
        assertTrue(b.statusText.getText().toString().startsWith("页面组件反复崩溃了"));
        assertEquals(b, Shell.controller.get());
    }
}
