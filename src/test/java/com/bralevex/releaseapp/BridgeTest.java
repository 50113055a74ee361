/*
 * Drives the page-facing JsBridge calls and the WebView's listeners and clients the way the page
 * and WebView would. Each test then checks what reached Android: toasts, MediaStore inserts and
 * their written bytes, started intents, scripts evaluated in the page and view state. Each test
 * starts a fresh MainActivity through Shell.start. The capture and inserted helpers read back what
 * the shadow content resolver recorded. Work the app posts to the main looper shows up only after
 * Shell.idle or Shell.toast, which idles first.
 */
package com.bralevex.releaseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

/** The page's bridge jobs (5, 8 to 15), driven as the page and the WebView drive them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Must be registered before the app writes; the shadow resolver then keeps the bytes written
     * to table/id in out. The tests count on the first insert getting id 1 and the second id 2.
     */
    static ByteArrayOutputStream capture(Activity a, Uri table, int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(table + "/" + id), out);
        return out;
    }

    /**
     * i is zero-based and follows the order of the inserts.
     */
    static ContentValues inserted(Activity a, int i) {
        return shadowOf(a.getContentResolver()).getInsertStatements().get(i).getContentValues();
    }

    @Test
    public void pageReadyHidesThePanelAndWritesTheSafeArea() throws Exception {
        MainActivity a = Shell.start();
        // Bars of 48 px at the top and 32 px at the bottom, in device pixels.
        a.rootLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 32)).build());
        a.errorLayout.setVisibility(View.VISIBLE);
        Shell.bridge(a).pageReady("r1");
        Shell.idle();
        assertEquals(View.GONE, a.errorLayout.getVisibility());
        float d = a.getResources().getDisplayMetrics().density;
        // The page gets CSS pixels: each inset is divided by the density and rounded. At density 1
        // that is 48px and 32px; at 2 it would be 24px and 16px.
        assertEquals("document.documentElement.style.setProperty('--sat','" + Math.round(48 / d) + "px');"
                + "document.documentElement.style.setProperty('--sab','" + Math.round(32 / d) + "px');", Shell.lastScript(a));
    }

    @Test
    public void exportWritesDownloadsWithAToast() throws Exception {
        MainActivity a = Shell.start();
        ByteArrayOutputStream text = capture(a, MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream file = capture(a, MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2);
        JsBridge b = Shell.bridge(a);
        b.saveText("账本/1.txt", "收获");
        // The slash in the page's name becomes an underscore in the saved name, and the row goes
        // to the app's folder under Download.
        assertEquals("已存到 下载/释放法/账本_1.txt", Shell.toast());
        assertEquals("收获", text.toString("UTF-8"));
        assertEquals("Download/释放法", inserted(a, 0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        b.saveFile("a.bin", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT));
        Shell.toast();
        // Three bytes decoded from the base64 reached the second row.
        assertEquals(3, file.size());
        b.saveFile("b.bin", "@@not base64@@");
        assertTrue(Shell.toast().startsWith("导出失败："));
        // Still two inserts: input that fails to decode gives the failure toast before any row is
        // created.
        assertEquals(2, shadowOf(a.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void shareImageSendsTheCacheFileThroughTheProvider() throws Exception {
        MainActivity a = Shell.start();
        Shell.bridge(a).shareImage("卡片.png", Base64.encodeToString(new byte[] {9, 8, 7}, Base64.DEFAULT));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is reached through the app's provider with its name URI-encoded in the
        // path, and the send intent grants the receiver read access.
        assertEquals("content://com.bralevex.releaseapp.txt/" + Uri.encode("卡片.png"), uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("image/png", a.getContentResolver().getType(uri));
        assertEquals(3, ReleaseUtils.readAllBytes(a.getContentResolver().openInputStream(uri)).length);

        // A name with .. still produces a share intent, but the provider must refuse to open it
        // with FileNotFoundException.
        Shell.bridge(a).shareImage("../up.png", Base64.encodeToString(new byte[] {1}, Base64.DEFAULT));
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri bad = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try {
            a.getContentResolver().openInputStream(bad);
            throw new AssertionError("a name with .. was served");
        } catch (java.io.FileNotFoundException expected) { }
    }

    @Test
    public void longPressSavesImagesByName() throws Exception {
        MainActivity a = Shell.start();
        ByteArrayOutputStream fromData = capture(a, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream fromHttp = capture(a, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2);
        ShadowWebView web = shadowOf(a.webView);
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "data:image/png;base64," + Base64.encodeToString(new byte[] {5, 5}, Base64.NO_WRAP)));
        assertTrue(longPress(a));
        // The toast arrives later, so the test polls for it.
        awaitToast("已保存到相册");
        assertEquals("释放法-图.png", inserted(a, 0).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(2, fromData.size());

        HttpServer h = Shell.files(Collections.singletonMap("/img/qr-wx-01.png", new byte[] {7, 7, 7}));
        try {
            web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE,
                    "http://127.0.0.1:" + h.getAddress().getPort() + "/img/qr-wx-01.png?v=3"));
            assertTrue(longPress(a));
            awaitToast("已保存到相册");
        } finally { h.stop(0); }
        // The file qr-wx-01.png is saved as 微信扫码.png, not under the name in its URL.
        assertEquals("微信扫码.png", inserted(a, 1).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(3, fromHttp.size());

        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://x.test/"));
        // A plain link is not an image: the listener returns false, leaving the press to the
        // WebView.
        assertFalse(longPress(a));

        // the storage permission's answer (Android 6 to 9) for an image that waited for it
        a.pendingImageBytes = new byte[] {1};
        a.pendingImageName = "x.png";
        // The answer to the storage permission request: a denial must toast and drop the waiting
        // image.
        a.onRequestPermissionsResult(1002, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("没存上：没有存储权限", Shell.toast());
        assertNull(a.pendingImageBytes);
    }

    /**
     * Calls the WebView's long-click listener directly; true means the app took the press.
     */
    static boolean longPress(MainActivity a) { return shadowOf(a.webView).getOnLongClickListener().onLongClick(a.webView); }

    static void awaitToast(String text) throws Exception {
        Shell.until(() -> text.equals(Shell.toast()));
        assertEquals(text, Shell.toast());
        // Reset so the next wait for the same text cannot be met by this toast; both long-press
        // saves expect 已保存到相册.
        org.robolectric.shadows.ShadowToast.reset();
    }

    @Test
    public void downloadsGoThroughThePageOrDownloadManager() throws Exception {
        MainActivity a = Shell.start();
        shadowOf(a.webView).getDownloadListener().onDownloadStart("blob:http://127.0.0.1/1", "ua",
                "attachment; filename=\"book.txt\"", "text/plain", 3);
        String js = Shell.lastScript(a);
        // A blob URL exists only inside the page, so the app answers with a script that reads it
        // there and hands the bytes to AndroidShell.saveFile. The name comes from
        // Content-Disposition and the URL is JSON-escaped.
        assertTrue(js, js.contains("u=\"blob:http:\\/\\/127.0.0.1\\/1\",n=\"book.txt\"") && js.contains("AndroidShell.saveFile(n,"));

        shadowOf(a.webView).getDownloadListener().onDownloadStart("https://files.test/b.pdf", "ua", null, "application/pdf", 3);
        ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        // Any other URL becomes exactly one DownloadManager request.
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        assertEquals("https://files.test/b.pdf", r.getUri().toString());
        // With no Content-Disposition, the destination is 释放法-导出.txt in Download/释放法, even for a
        // PDF.
        assertTrue(r.getDestination().toString(), r.getDestination().getPath().endsWith("/Download/释放法/释放法-导出.txt"));
    }

    /** What the device's WebView provider answers for a picker result: the picked document, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Gives the picked URI only for RESULT_OK with data; anything else is null, as for a
            // cancel.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserAnswersThePageOnce() throws Exception {
        MainActivity a = Shell.start();
        WebChromeClient client = shadowOf(a.webView).getWebChromeClient();
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        client.onShowFileChooser(a.webView, (ValueCallback<Uri[]>) first::add, new Params());
        client.onShowFileChooser(a.webView, (ValueCallback<Uri[]>) second::add, new Params());
        // Opening a second chooser answers the first callback once, with null.
        assertEquals(Collections.singletonList(null), first);
        // Discards the picker intent started for the first request.
        shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1001, shadowOf(a).getNextStartedActivityForResult().requestCode);
        Intent picked = new Intent().setData(Uri.parse("content://docs/1"));
        a.onActivityResult(1001, Activity.RESULT_OK, picked);
        // The same result delivered twice reaches the second callback once: after its first answer
        // the callback is no longer held.
        a.onActivityResult(1001, Activity.RESULT_OK, picked);
        assertEquals(1, second.size());
        assertEquals("content://docs/1", ((Uri[]) second.get(0))[0].toString());
    }

    /**
     * Minimal chooser parameters: open one document of any type through an ACTION_GET_CONTENT
     * intent.
     */
    static final class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET with a user gesture and no redirect, enough for shouldOverrideUrlLoading.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void linksStayOrOpenOutside() throws Exception {
        MainActivity a = Shell.start();
        android.webkit.WebViewClient c = shadowOf(a.webView).getWebViewClient();
        String local = "http://127.0.0.1:" + a.localServer.port + "/page2.html";
        // Pages on the app's own server stay in the WebView.
        assertFalse(c.shouldOverrideUrlLoading(a.webView, request(local, true)));
        assertFalse(c.shouldOverrideUrlLoading(a.webView, "data:text/plain,hi"));
        // An upper-case .APK link with a query also returns false.
        assertFalse(c.shouldOverrideUrlLoading(a.webView, request("https://dl.test/app.APK?v=2", true)));
        // Same host on another port is opened outside with ACTION_VIEW, so the check covers the
        // port as well as the host.
        assertTrue(c.shouldOverrideUrlLoading(a.webView, request("http://127.0.0.1:" + (a.localServer.port + 1) + "/", true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        // The String overload follows the same rule.
        assertTrue(c.shouldOverrideUrlLoading(a.webView, "https://site.test/a"));
        assertEquals("https://site.test/a", shadowOf(a).getNextStartedActivity().getDataString());

        Shell.bridge(a).openUrl("https://site.test/b");
        Shell.idle();
        assertEquals("https://site.test/b", shadowOf(a).getNextStartedActivity().getDataString());
        // From here Robolectric resolves only activities that exist, so the VIEW intent finds no
        // handler and the app must show a toast instead.
        shadowOf(a.getApplication()).checkActivities(true);
        Shell.bridge(a).openUrl("https://site.test/c");
        assertEquals("没有能打开这个链接的应用", Shell.toast());
    }

    @Test
    public void statusBarAndNightMode() throws Exception {
        MainActivity a = Shell.start();
        JsBridge b = Shell.bridge(a);
        b.statusBar("#abc", true);
        // Advances the main looper's clock by 500 ms so delayed work has run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // "#abc" is the short form of #aabbcc, made opaque.
        assertEquals(0xFFAABBCC, ((ColorDrawable) a.rootLayout.getBackground()).getColor());
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        b.statusBar("#12", false);
        // A two-digit colour and non-hex digits are both ignored; the colour and light flag set
        // before stay.
        b.statusBar("#zzzzzz", false);
        Shell.idle();
        assertTrue(a.lightStatusBar);
        assertEquals(0xFFAABBCC, ((ColorDrawable) a.rootLayout.getBackground()).getColor());

        assertFalse(b.sysDark());
        RuntimeEnvironment.setQualifiers("+night");
        Shell.controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        // The same instance: the activity takes the night-mode change itself instead of being
        // recreated.
        assertTrue(Shell.controller.get() == a);
        assertTrue(b.sysDark());
        // Night mode switches the background to the dark colour and tells the page through its
        // __atSys hook.
        assertEquals(0xFF0D0F13, ((ColorDrawable) a.rootLayout.getBackground()).getColor());
        assertEquals("window.__atSys&&window.__atSys()", Shell.lastScript(a));
    }

    @Test
    public void pageInfoAndSmallCalls() throws Exception {
        MainActivity a = Shell.start();
        JsBridge b = Shell.bridge(a);
        b.toast("你好");
        assertEquals("你好", Shell.toast());
        assertEquals(1, b.verCode());
        // The version text puts the version code in full-width parentheses.
        assertEquals("1.0（1）", b.appVersion());
        assertEquals("", b.updBase());
        assertTrue(b.backHandled());
        b.checkUpdate();
        Shell.idle();
        // The page's own checkUpdate(true) is called inside a try, so a page without it does not
        // throw.
        assertEquals("try{checkUpdate(true)}catch(e){}", Shell.lastScript(a));
    }
}
