package com.cyteria.home.gen2.provisioning;

/**
 * Automatic Build configuration
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "no.sensio.android.gen2.buddy.provisioning";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "6.10.0";
    public static final int VERSION_CODE = 7;
}
