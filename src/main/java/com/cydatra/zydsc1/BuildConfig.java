package com.cydatra.zydsc1;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
