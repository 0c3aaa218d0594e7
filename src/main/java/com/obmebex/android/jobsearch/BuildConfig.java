package com.obmebex.android.jobsearch;

/** The build's constants (Gradle's generated BuildConfig, written by hand for the Maven build). */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.obmebex.android.jobsearch";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    private BuildConfig() {}
}
