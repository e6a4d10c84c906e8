package com.qualafen.passwordmanager;

/**
 * Compile-time build identity.
 */
public final class BuildConfig {

    /** True for debug builds. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** Application package id. */
    public static final String APPLICATION_ID = "com.qualafen.passwordmanager";

    /** Version name (e.g. {@code 1.0}). */
    public static final String VERSION_NAME = "1.0";

    /** Integer version code. */
    public static final int VERSION_CODE = 1;

    /** When this build was assembled, ISO 8601 UTC. */
    public static final String BUILD_TIME = "2026-04-30T21:18:32Z";

    /** Short git SHA of the commit the build was made from. */
    public static final String GIT_SHA = "203cb5e";

    /** {@code debug} or {@code release}. */
    public static final String BUILD_TYPE = "debug";
}
