package com.valbelia.whosclaimbc;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valbelia.whosclaimbc";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.2.0-98d283a";
    public static final String GIT_SHA = "98d283a";
    public static final String BUILD_TIME = "2026-08-28 16:01";
    public static final int VERSION_CODE = 199;
}
