/*
 * Holds app-wide flags for the biometrics preview and soft logout timing.
 */
package com.fentevio.aeropaq;

public class Config {
    public static final boolean ENABLE_BIOMETRICS_PREVIEW = BuildConfig.DEBUG || true;
    public static final int SHOW_SOFT_LOGOUT_AFTER = 30;
}
