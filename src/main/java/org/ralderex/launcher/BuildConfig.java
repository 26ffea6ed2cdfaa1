package org.ralderex.launcher;

/**
 * Build-time constants for the launcher.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.ralderex.launcher";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";
    /** Base URL of the backend. Empty until configured. */
    public static final String BACKEND_BASE_URL = "";
    /** API key for the launcher. Empty until configured. */
    public static final String LAUNCHER_API_KEY = "";
}
