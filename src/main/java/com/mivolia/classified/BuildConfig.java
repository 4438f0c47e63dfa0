package com.mivolia.classified;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
