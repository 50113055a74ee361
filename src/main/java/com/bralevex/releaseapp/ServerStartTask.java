package com.bralevex.releaseapp;

import android.content.Context;

import java.io.File;

public final class ServerStartTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public ServerStartTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    Ping.heartbeat(activity);
                } catch (Throwable ignored) { }
                // 每 5 分钟一次心跳
                activity.handler.postDelayed(this, Ping.HB_MS);
                return;

            case 1:
                LocalServer serverInstance;
                try {
                    File hotDir = ReleaseUtils.getHotWebDir(activity);
                    // This is 0 when nothing is stored yet. The port actually used is saved back
                    // after start.
                    int savedPort = activity.getSharedPreferences("localserver", Context.MODE_PRIVATE).getInt("port", 0);
                    serverInstance = LocalServer.start(activity, hotDir, savedPort);
                    activity.getSharedPreferences("localserver", Context.MODE_PRIVATE).edit().putInt("port", serverInstance.port).apply();
                } catch (Exception ignored) {
                    MainActivity.postStatusToUi(activity, "\u672C\u673A\u670D\u52A1\u8D77\u4E0D\u6765\uFF0C\u5173\u6389 App \u518D\u5F00\u4E00\u6B21\u8BD5\u8BD5\u3002");
                    return;
                }
                // Set before posting to the UI, so a retry click reuses this server instead of
                // starting another.
                activity.localServer = serverInstance;
                activity.runOnUiThread(new ActionTask(this, serverInstance, 4));
                return;

            default:
                ReleaseUtils.resetHotWeb(activity);
        }
    }
}
