package com.evterix.mobileapp.template;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.evterix.mobileapp.evterix_ab";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "app_evterix_ab";
    public final static int VERSION_CODE = 340;
    public final static String VERSION_NAME = "6.0";
}
