/*
 * Carries one event's fields to a background thread, where run builds the JSON through Ping.body
 * and posts it with ReleaseUtils.postChannelStats.
 */
package com.bralevex.releaseapp;

import android.content.Context;

public final class PingSender implements Runnable {
    public final Context context;
    public final String iid;
    public final String op;
    public final long dur;
    public final String value;

    public PingSender(Context context, String iid, String op, long dur, String value) {
        this.context = context;
        this.iid = iid;
        this.op = op;
        this.dur = dur;
        this.value = value;
    }

    /**
     * Any failure while building or posting is discarded, so the thread ends quietly.
     */
    @Override
    public final void run() {
        try {
            ReleaseUtils.postChannelStats(Ping.body(context, iid, op, dur, value));
        } catch (Throwable ignore) {}
    }
}
