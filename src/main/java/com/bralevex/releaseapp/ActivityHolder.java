package com.bralevex.releaseapp;

/**
 * What the posted tasks need from their caller: the activity, and the version text for the toast.
 */
public abstract class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }

    public abstract String appVersion();
}
