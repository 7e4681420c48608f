package net.jalrera.mf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
