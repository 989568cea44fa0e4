package com.fendalia.signage;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.fendalia.signage";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "fendalia";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0-20260913-1941";
    public static final String SERVER_BASE_URL = "https://api.signage-server.example";
}
