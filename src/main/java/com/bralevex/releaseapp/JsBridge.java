/*
 * Exposes methods to page JavaScript through @JavascriptInterface; the WebView calls them on a
 * background thread, not the UI thread. Each method either answers directly from values it reads
 * (static ReleaseUtils account fields, package info, night mode) or converts its arguments and
 * hands the work to a task object, posted with runOnUiThread or started on a new Thread. Shared
 * state sits on the MainActivity in act (pageLoaded, lightStatusBar) and in the static
 * ReleaseUtils credentials, which nutSetAuth and nutClearAuth keep in step with the private
 * preferences.
 */
package com.bralevex.releaseapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 给页面用的 JS 接口。
 * 方法名和参数一个都不能改——网页就靠这几个名字调用。
 */
public final class JsBridge extends ActivityHolder {

    /**
     * Typed as MainActivity, which gives direct access to pageLoaded, lightStatusBar and the
     * message helpers that the methods below use.
     */
    public final MainActivity act;

    public JsBridge(MainActivity a) {
        super(a);
        this.act = a;
    }

    // 检查更新：交给主线程处理
    @JavascriptInterface
    public void checkUpdate() { act.runOnUiThread(new MainTask(this, 2)); }

    // 写入坚果云账号：两项都不为空时存到本地，再在后台线程继续处理。
    @JavascriptInterface
    public void nutSetAuth(String user, String pass) {
        // Null and surrounding whitespace are normalised away, so a value of only spaces counts as
        // empty and is rejected below with "nocred".
        String u = (user == null ? "" : user.trim());
        String p = (pass == null ? "" : pass.trim());
        if (u.length() == 0 || p.length() == 0) { MainActivity.postMessageToUi(act, "nocred"); return; }
        // The preferences are written before the static credentials are set and the task starts;
        // apply() commits to disk asynchronously, so the write may finish after the thread begins.
        SharedPreferences sp = act.getSharedPreferences("nutstore", Context.MODE_PRIVATE);
        sp.edit().putString("user", u).putString("pass", p).apply();
        ReleaseUtils.setCredentials(u, p);
        // The follow-up work runs on a new thread instead of the bridge thread.
        new Thread(new MainTask(this, 1)).start();
    }

    /**
     * Removes both stored keys and resets the static credentials to empty strings, so nutState
     * afterwards returns an empty string; the page is told with "cleared".
     */
    @JavascriptInterface
    public void nutClearAuth() {
        MainActivity a = act;
        SharedPreferences sp = a.getSharedPreferences("nutstore", Context.MODE_PRIVATE);
        sp.edit().remove("user").remove("pass").apply();
        ReleaseUtils.setCredentials("", "");
        MainActivity.postMessageToUi(a, "cleared");
    }

    // 同步到坚果云：正文以 UTF-8 字符串传过来，转成 bytes 后在后台线程处理。
    @JavascriptInterface
    public void nutSync(String json) {
        byte[] body;
        // A null body becomes a zero-length array rather than aborting; an encoding failure
        // reports "net" to the page and no thread starts.
        try { body = (json == null ? new byte[0] : json.getBytes("UTF-8")); }
        catch (Exception e) { MainActivity.postMessageToUi(act, "net"); return; }
        new Thread(new ActionTask(this, body, 6)).start();
    }

    // 坚果云账号状态：账号和密码都已填好时返回 "user:" 加账号，否则返回空串。
    @JavascriptInterface
    public String nutState() {
        // The account and password are only read when the account is non-empty; with account "ann"
        // and a non-empty password the result is "user:ann".
        String u = ReleaseUtils.account.length() > 0 ? ReleaseUtils.account : "";
        String p = ReleaseUtils.account.length() > 0 ? ReleaseUtils.password : "";
        if (u.length() > 0 && p.length() > 0) return u.length() > 0 ? "user:" + u : "built";
        return "";
    }

    // 更新源当前地址；出错时返回空串。
    @JavascriptInterface
    public String updBase() { try { return ReleaseUtils.readBaseUrl(act); } catch (Throwable t) { return ""; } }

    /**
     * Sets pageLoaded from the bridge thread before queueing a MainTask on the UI thread.
     */
    @JavascriptInterface
    public void pageReady(String version) {
        act.pageLoaded = true;
        act.runOnUiThread(new MainTask(this, 0));
    }

    /**
     * Encodes the text as UTF-8 here and sends the bytes down the same ExportTask path that
     * saveFile uses; a failure becomes a toast with the exception message.
     */
    @JavascriptInterface
    public void saveText(String filename, String content) {
        byte[] data;
        try {
            data = content.getBytes("UTF-8");
        } catch (Exception e) {
            toast("导出失败：" + e.getMessage());
            return;
        }
        act.runOnUiThread(new ExportTask(this, filename, data, 2));
    }

    @JavascriptInterface
    public void saveFile(String filename, String base64Data) {
        byte[] data;
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught and shown as a
            // toast instead of escaping the bridge call.
            data = Base64.decode(base64Data, Base64.DEFAULT);
        } catch (Exception e) {
            toast("导出失败：" + e.getMessage());
            return;
        }
        act.runOnUiThread(new ExportTask(this, filename, data, 2));
    }

    @JavascriptInterface
    public void shareImage(String filename, String base64Data) {
        MainActivity a = act;
        byte[] data = null;
        try {
            // A null argument decodes to an empty array, which the next line turns into an
            // IOException so the export fallback below runs.
            data = Base64.decode(base64Data == null ? "" : base64Data, Base64.DEFAULT);
            if (data.length == 0) throw new IOException("空图");

            // Each of / \ : * ? " < > | becomes an underscore, so "a/b:c.png" turns into
            // "a_b_c.png" and the file lands directly in the cache directory.
            String safe = filename.replaceAll("[/\\\\:*?\"<>|]", "_");
            File f = new File(a.getCacheDir(), safe);
            FileOutputStream fos = new FileOutputStream(f);
            try { fos.write(data); } finally { fos.close(); }

            // The URI carries the app's own authority plus the encoded file name; the read-grant
            // flag lets the receiving app open it.
            Uri uri = Uri.parse("content://com.bralevex.releaseapp.txt/" + Uri.encode(safe));
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "\u5206\u4eab\u56fe\u7247");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(chooser);
            toast("选一个应用发出去");
        } catch (Throwable t) {
            // 直发失败 → 改走导出保存（进【下载/释放法/】）
            try { a.runOnUiThread(new ExportTask(this, filename, data, 2)); }
            catch (Throwable ignore) {}
            // Any failure while decoding, writing or starting the chooser ends here; this toast is
            // shown even when posting the ExportTask throws.
            toast("发不出去，已存到 下载/释放法/ 里，可以自己发");
        }
    }

    @JavascriptInterface
    public boolean sysDark() {
        // uiMode also packs the UI mode type, so it is masked first; only UI_MODE_NIGHT_YES counts
        // as dark, and NIGHT_UNDEFINED reads as light.
        int m = act.getResources().getConfiguration().uiMode;
        return (m & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    @JavascriptInterface
    public void openUrl(String url) {
        // Null or empty URLs are dropped without posting anything.
        if (url == null || url.length() == 0) return;
        act.runOnUiThread(new MessageTask(this, url, 0));
    }

    /**
     * Returns true on every call, whatever the page state.
     */
    @JavascriptInterface
    public boolean backHandled() { return true; }

    // 网页埋点事件转给 Ping 上报
    @JavascriptInterface
    public void stEv(String name, String val) { try { Ping.ev(act, name, val); } catch (Throwable ignore) {} }

    // 网页设置状态栏颜色（#rgb 或 #rrggbb）和图标深浅
    @JavascriptInterface
    public void statusBar(String color, boolean light) {
        // Zero means "no valid colour", so parse failures, lengths other than 3 or 6, and #000000
        // all return early. Example: "#f80" expands to "ff8800" and parses to 0xFF8800.
        int c = 0;
        if (color != null) {
            String s = color.trim();
            if (s.startsWith("#")) s = s.substring(1);
            try {
                if (s.length() == 3) s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
                if (s.length() == 6) c = Integer.parseInt(s, 16) & 0xFFFFFF;
            } catch (Exception ignore) {}
        }
        if (c == 0) return;
        // The icon flag is stored on the activity before the task is posted.
        act.lightStatusBar = light;
        act.runOnUiThread(new BackgroundColorTask(this, c));
    }

    /**
     * A null label is replaced by the default before Ping.setMine stores it.
     */
    @JavascriptInterface
    public void stMine(boolean on, String label) { try { Ping.setMine(act, on, label == null ? "本机" : label); } catch (Throwable ignore) {} }

    /**
     * A failed package lookup yields 0.
     */
    @JavascriptInterface
    public int verCode() {
        try {
            android.content.pm.PackageManager pm = act.getPackageManager();
            String pkg = act.getPackageName();
            return pm.getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Joins name and code, e.g. name 1.4 and code 14 give "1.4（14）"; any failure gives an empty
     * string.
     */
    @JavascriptInterface
    public String appVersion() {
        try {
            android.content.pm.PackageManager pm = act.getPackageManager();
            String pkg = act.getPackageName();
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            return pi.versionName + "（" + pi.versionCode + "）";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Routed through runOnUiThread, so it works from the bridge thread and from the catch blocks
     * above.
     */
    @JavascriptInterface
    public void toast(String msg) {
        act.runOnUiThread(new MessageTask(this, msg, 1));
    }

}
