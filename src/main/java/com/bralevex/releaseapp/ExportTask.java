package com.bralevex.releaseapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Background work chosen by mode. 0 fetches bytes, 1 is the script timeout fallback, 2 saves bytes
 * to Downloads, 3 posts stats. Field types differ per mode; see the casts in run().
 */
public final class ExportTask implements Runnable {
    public final int mode;
    public final Object data;
    public final Serializable extra;
    public final Object owner;

    /**
     * Mode 3 only: the owner is the prefs that receive "done" once the stats post returns 200.
     */
    public ExportTask(final Context context, final String packageName, final SharedPreferences prefs) {
        this.mode = 3;
        this.data = context;
        this.extra = packageName;
        this.owner = prefs;
    }

    /**
     * owner is the MainActivity for modes 0 and 1 and the JsBridge for mode 2.
     */
    public ExportTask(final Object owner, final Serializable extra, final Object data, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.extra = extra;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                byte[] body = null;
                try {
                    body = MainActivity.readUrlBytes((MainActivity) owner, (String) extra);
                } catch (final Throwable ignored) { }

                // A null or empty body, including a failed read, takes the failure path.
                if (body != null && body.length != 0) {
                    ((MainActivity) owner).runOnUiThread(new ActionTask(this, body, 2));
                } else {
                    ((MainActivity) owner).runOnUiThread(new ReleaseTask(this, 2));
                }
                return;

            case 1:
                // flags[0] is set once the script answers. If it is still false, the script never
                // replied, so the same action ScriptResultCallback would post runs here.
                if (!((boolean[]) extra)[0]) {
                    ((MainActivity) owner).runOnUiThread(new ActionTask(owner, data, 3));
                }
                return;

            case 2:
                try {
                    // Characters not allowed in file names are replaced, e.g. "a/b:c" becomes
                    // "a_b_c".
                    String name = ((String) extra).replaceAll("[/\\\\:*?\"<>|]", "_");
                    // From API 29 the file goes through MediaStore into Downloads. Older versions
                    // write directly and need storage permission.
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/\u91ca\u653e\u6cd5");
                        Uri uri = ((JsBridge) owner).activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        OutputStream stream = ((JsBridge) owner).activity.getContentResolver().openOutputStream(uri);
                        try { stream.write((byte[]) data); } finally { stream.close(); }
                    } else {
                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "\u91ca\u653e\u6cd5");
                        // The mkdirs result is ignored; a missing directory shows up as an
                        // exception from FileOutputStream.
                        dir.mkdirs();
                        FileOutputStream fileStream = new FileOutputStream(new File(dir, name));
                        try { fileStream.write((byte[]) data); } finally { fileStream.close(); }
                    }

                    ((JsBridge) owner).activity.showToast("\u5df2\u5b58\u5230 \u4e0b\u8f7d/\u91ca\u653e\u6cd5/" + name);
                } catch (Exception e) {
                    ((JsBridge) owner).activity.showToast("导出失败：" + e.getMessage());
                }
                return;

            default:
                try {
                    String payload = Ping.body((Context) data, (String) extra, null, -1L, null);
                    // Any other status, or an exception, leaves "done" unset.
                    if (ReleaseUtils.postChannelStats(payload) == 200) {
                        ((SharedPreferences) owner).edit().putBoolean("done", true).apply();
                    }
                } catch (Throwable ignored) {
                }
        }
    }
}
