package com.dratetec.apps.kemonoalarm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
