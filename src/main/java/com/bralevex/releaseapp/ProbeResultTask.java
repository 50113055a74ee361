package com.bralevex.releaseapp;

public final class ProbeResultTask implements Runnable {
    public final ProbeTask probe;
    public final boolean alive;

    public ProbeResultTask(final ProbeTask probe, final boolean alive) {
        this.probe = probe;
        this.alive = alive;
    }

    @Override
    public final void run() {
        // Drops results from an older load.
        if (probe.token != probe.activity.loadGeneration) {
            return;
        }

        // Also drops them if the page became ready during the probe.
        if (probe.activity.pageLoaded) {
            return;
        }

        if (alive) {
            // While the server answers, keep waiting in 10 s steps until the 300 s cap.
            if (probe.pageElapsed < 300000) {
                probe.activity.scheduleLoadCheck(probe.server, probe.token, probe.pageElapsed + 10000, probe.docElapsed);
            } else {
                MainActivity.logLoadWait(probe.activity, "服务活着但页面一直没走完（上限）", probe.pageElapsed);
                if (!MainActivity.abandonBadServer(probe.activity)) {
                    MainActivity.postStatusToUi(probe.activity, "打开超时。本机地址：" + probe.server.getAddress());
                }
            }
        } else {
            // A silent server is treated as hung; abandonBadServer decides whether to switch.
            MainActivity.logLoadWait(probe.activity, "本机服务没应答，判它卡死", probe.pageElapsed);
            if (!MainActivity.abandonBadServer(probe.activity)) {
                MainActivity.postStatusToUi(probe.activity, "打开超时。本机地址：" + probe.server.getAddress());
            }
        }
    }
}
