package com.obnevia.yatravel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
