package dev.elrovel.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dev.elrovel.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 78;
    public static final String VERSION_NAME = "0.18.0";
}
