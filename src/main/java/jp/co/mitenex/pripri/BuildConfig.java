package jp.co.mitenex.pripri;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
