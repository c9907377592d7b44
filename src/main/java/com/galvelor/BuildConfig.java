package com.galvelor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
