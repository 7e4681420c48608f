package com.al.plugin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
