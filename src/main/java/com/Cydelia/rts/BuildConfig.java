package com.Cydelia.rts;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.Cydelia.rts";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 324358;
    public static final String VERSION_NAME = "1.44.2";
}
