package com.brabetix.trackash;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
