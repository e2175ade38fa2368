package com.daltenix.Maestro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
