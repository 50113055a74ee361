/*
 * Dispatches a message string on the UI side: kind 0 opens it as an external link through the
 * activity, and any other kind shows it as a toast.
 */
package com.bralevex.releaseapp;

public final class MessageTask implements Runnable {

    public final int kind;
    public final ActivityHolder holder;
    public final String message;

    public MessageTask(final ActivityHolder holder, final String message, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.openExternalLink(holder.activity, message);
                break;
            default:
                holder.activity.showToast(message);
                break;
        }
    }
}
