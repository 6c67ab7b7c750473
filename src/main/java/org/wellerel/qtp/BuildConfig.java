package org.wellerel.qtp;

/**
 * Hand-written build constants, as Gradle would generate them; ACRA reads them through
 * buildConfigClass.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.wellerel.qtp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.2";
}
