/*
 * Checks app launch and the local server's request rules. The release build turns web debugging
 * off, the WebView loads the server's URL, and the port is saved and reused. The server answers
 * 200, 404 and 400 as its path rules say, and serves from the hot directory when one is set.
 */
package com.bralevex.releaseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Keeps what the app last set for web content debugging. */
    @Implements(WebView.class)
    public static class ShadowDebugSwitch extends ShadowWebView {
        /**
         * Null until the app calls the switch.
         */
        static Boolean debugging;
        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) { debugging = on; }
    }

    @Test
    @Config(shadows = ShadowDebugSwitch.class)
    public void launchServesTheShippedPageAndKeepsThePort() throws Exception {
        MainActivity a = Shell.start();
        // a release build: no web content debugging
        assertEquals(Boolean.FALSE, ShadowDebugSwitch.debugging);
        assertEquals(a.localServer.url(), shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(a.localServer.port, a.getSharedPreferences("localserver", 0).getInt("port", 0));
        // The shipped index page carries the same build stamp that readBuildStamp reads.
        String page = Shell.raw(a.localServer, "GET / HTTP/1.1\r\nHost: x\r\n\r\n");
        assertTrue(page, page.startsWith("HTTP/1.1 200") && page.contains("text/html")
                && page.contains("const WEB_BUILD = \"" + ReleaseUtils.readBuildStamp(a) + "\""));

        // the saved port is taken by another listener: a free one; once the app closed its server: the same again
        LocalServer other = LocalServer.start(a, null, a.localServer.port);
        assertNotEquals(a.localServer.port, other.port);
        other.serverSocket.close();
        int port = a.localServer.port;
        // Destroying the activity frees the port, so the next launch binds the saved one again.
        Shell.controller.pause().stop().destroy();
        assertEquals(port, Shell.start().localServer.port);
    }

    @Test
    public void serverRules() throws Exception {
        LocalServer s = Shell.start().localServer;
        String head = Shell.raw(s, "HEAD /index.html HTTP/1.1\r\n\r\n");
        // HEAD gets headers only: the answer ends at the blank line.
        assertTrue(head, head.startsWith("HTTP/1.1 200") && head.endsWith("\r\n\r\n"));
        assertTrue(Shell.raw(s, "GET /nothing.js HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
        // Climbing out of the root is rejected with 400 by parsePath, never looked up.
        assertTrue(Shell.raw(s, "GET /a/../../x HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400"));
        assertTrue(Shell.raw(s, "garbage\r\n\r\n").startsWith("HTTP/1.1 400"));
        // The query is dropped before the extension decides the type.
        assertTrue(Shell.raw(s, "GET /build.txt?v=2 HTTP/1.1\r\n\r\n").contains("text/plain"));

        File hot = new File(s.activity.getFilesDir(), "hot-test");
        hot.mkdirs();
        try (FileOutputStream f = new FileOutputStream(new File(hot, "index.html"))) { f.write("hot page".getBytes()); }
        s.hotRoot.set(hot);
        assertTrue(Shell.raw(s, "GET / HTTP/1.1\r\n\r\n").endsWith("hot page"));
        // With a hot root, files not in it are 404 even though the assets have them.
        assertTrue(Shell.raw(s, "GET /build.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
        s.hotRoot.set(null);
        // Clearing the root serves the shipped page again.
        assertTrue(Shell.raw(s, "GET / HTTP/1.1\r\n\r\n").contains("WEB_BUILD"));
    }
}
