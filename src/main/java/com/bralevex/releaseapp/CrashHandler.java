package com.bralevex.releaseapp;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final MainActivity activity;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(MainActivity activity, Thread.UncaughtExceptionHandler defaultHandler) {
        this.activity = activity;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        try {
            String errorString = String.valueOf(error);
            // Only the first 140 characters are sent, e.g. a 300-char message sends 140.
            Ping.errored(activity, "crash:" + errorString.substring(0, Math.min(140, errorString.length())));
        } catch (Throwable ignored) { }

        try {
            StringBuilder report = new StringBuilder();
            report.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            report.append(" thread=").append(thread.getName()).append("\n");
            report.append(Log.getStackTraceString(error)).append("\n\n");
            // true appends, so the file keeps every crash.
            FileOutputStream stream = new FileOutputStream(new File(activity.getFilesDir(), "crash-log.txt"), true);
            try { stream.write(report.toString().getBytes("UTF-8")); } finally { stream.close(); }
        } catch (Throwable ignored) { }

        // 带 diag.cfg 的包自己处理崩溃，否则交回系统默认处理器
        try {
            // open throws when diag.cfg is absent, which sends control to the default handler in
            // the catch.
            InputStream diagStream = activity.getAssets().open("diag.cfg");
            if (diagStream != null) {
                try { diagStream.close(); } catch (Throwable ignored2) { }
            }

            // If buildCrashReport throws, the crash also falls through to the default handler.
            ReleaseUtils.buildCrashReport(activity, error);
            return;
        } catch (Throwable ignored3) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, error);
            }
        }
    }
}
