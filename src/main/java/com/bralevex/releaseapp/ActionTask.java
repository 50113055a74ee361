/*
 * Runs one of several jobs picked by taskId, with target and payload holding different types for
 * each job: show text in a scrolling page, answer one HTTP request on a socket, save image bytes,
 * finish an activity, load a local server page, or upload a backup and post a status string to the
 * UI. The casts in run are unchecked, so callers must pair each id with its matching objects. A
 * mismatch throws ClassCastException out of run, except in the text job, which swallows it.
 */
package com.bralevex.releaseapp;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

public final class ActionTask implements Runnable {
    public final int taskId;
    public final Object target;
    public final Object payload;

    /**
     * Always builds the text-display job (id 0), with the activity as target and the text as
     * payload.
     */
    public ActionTask(MainActivity target, String content) {
        this.taskId = 0;
        this.target = target;
        this.payload = content;
    }

    /**
     * Generic form whose argument order is payload, target, id, unlike the field order.
     */
    public ActionTask(Object payload, Object target, int taskId) {
        this.taskId = taskId;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: // 显示文本
                try {
                    Activity activity = (Activity) target;
                    ScrollView scroller = new ScrollView(activity);
                    scroller.setBackgroundColor(0xFFFCFAF4); // 纸白底
                    TextView textView = new TextView(activity);
                    textView.setText((String) payload);
                    textView.setTextColor(0xFF3A3128); // 深色字
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    // Padding is 16dp left and right, 24dp top and 40dp bottom, each converted to
                    // pixels for this screen.
                    textView.setPadding(ReleaseUtils.dpToPx(activity, 16), ReleaseUtils.dpToPx(activity, 24),
                            ReleaseUtils.dpToPx(activity, 16), ReleaseUtils.dpToPx(activity, 40));
                    textView.setTextIsSelectable(true);
                    scroller.addView(textView);
                    activity.setContentView(scroller);
                } catch (Throwable t) {}
                break;

            case 1: 
                LocalServer server = (LocalServer) payload;
                Socket s = (Socket) target;
                try {
                    // Reads that wait 10 seconds with no data throw, so the finally block closes
                    // the socket.
                    s.setSoTimeout(10000);
                    InputStream in = s.getInputStream();
                    String requestLine = LocalServer.readLine(in);
                    // Stream ended before any request line; the finally block still closes the
                    // socket.
                    if (requestLine == null) return;
                    String line;
                    // Reads and discards header lines up to the blank line or end of stream.
                    do { line = LocalServer.readLine(in); } while (line != null && line.length() > 0);
                    boolean head = false;
                    String[] parts = requestLine.split(" ");
                    // For example, "HEAD /a.html HTTP/1.1" sets head, so the status and type match
                    // a GET but the body is empty.
                    if (parts.length >= 2) head = "HEAD".equals(parts[0]);
                    String path = LocalServer.parsePath(requestLine);
                    byte[] body = LocalServer.EMPTY;
                    // A null from parsePath means the request line was rejected, so the reply is
                    // 400.
                    if (path == null) {
                        LocalServer.sendResponse(s, 400, "text/plain; charset=utf-8", head ? body : "bad request".getBytes("UTF-8"));
                        return;
                    }
                    // A null from loadFile means nothing is stored at that path, so the reply is
                    // 404.
                    byte[] content = server.loadFile(path);
                    if (content == null) {
                        LocalServer.sendResponse(s, 404, "text/plain; charset=utf-8", head ? body : "not found".getBytes("UTF-8"));
                        return;
                    }
                    LocalServer.sendResponse(s, 200, LocalServer.contentType(path), head ? body : content);
                } catch (Exception ignored) {
                } finally { LocalServer.closeQuietly(s); }
                break;

            case 2: // TASK_IO_SAVE
                // The payload carries the activity and the string passed to saveImageToGallery,
                // while target holds the image bytes.
                ExportTask t = (ExportTask) payload;
                ((MainActivity) t.owner).saveImageToGallery((String) t.data, (byte[]) target);
                break;

            case 3: // TASK_FINISH 
                // Finishes only when target is the activity's current webView, so any other object
                // makes this a no-op.
                if (target == ((MainActivity) payload).webView)
                ((MainActivity) payload).finish();
                break;

            case 4:
                ((ServerStartTask) payload).activity.loadServerPage((LocalServer) target);
                break;

            case 5: // 加载本地服务页面
                ((MainActivity) payload).loadServerPage((LocalServer) target);
                break;

            // Any id above 5 lands here and needs an ActivityHolder payload and byte[] target.
            default: // ActivityHolder：上传备份并回报结果
                MainActivity.postMessageToUi(((ActivityHolder) payload).activity, 
                    backupStatus((byte[]) target));
        }
    }

    // 上传到 WebDAV，目录缺失时先建目录再重传，成功后下载比对内容
    private static String backupStatus(byte[] data) {
        // Without credentials it returns "off" before any network call.
        String auth = ReleaseUtils.basicAuthHeader();
        if (auth == null) return "off";
        if (data == null || data.length == 0) return "empty";
        int code;
        try {
            code = ReleaseUtils.putGainBook(auth, data);
        } catch (Exception e) {
            return "net";
        }
        // 404 and 409 are treated as a missing folder: create it with MKCOL, then upload once
        // more.
        if (code == 404 || code == 409) {
            int dirCode;
            try {
                dirCode = ReleaseUtils.webDavMkcol("https://dav.jianguoyun.com/dav/release-method/", auth);
            } catch (Exception e) {
                return "nodir";
            }
            if (dirCode == 403) return "deny403";
            if (dirCode == 401) return "deny";
            // 405 counts as success because WebDAV answers it when the collection already exists.
            if (dirCode != 200 && dirCode != 201 && dirCode != 204 && dirCode != 405) {
                return dirCode == 503 ? "nodir503" : "nodir";
            }
            try {
                code = ReleaseUtils.putGainBook(auth, data);
            } catch (Exception e) {
                return "net";
            }
            // Still missing after creating the folder, so it stops rather than retrying again.
            if (code == 404 || code == 409) return "nodir";
        }
        if (code == 403) return "deny403";
        if (code == 401) return "deny";
        // Any other non-success code is reported as text, for example 500 becomes "http500".
        if (code != 200 && code != 201 && code != 204) return "http" + code;
        // Stays "verify" if the download throws or its bytes differ from what was uploaded.
        String result = "verify";
        try {
            byte[] remote = ReleaseUtils.getGainBook(auth);
            if (Arrays.equals(remote, data)) result = "ok";
        } catch (Exception e) {}
        return result;
    }
}
