package com.quatatra;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
