// Stand-in for the Vungle SDK (ad service, not rebuilt): called members only.
package com.vungle.warren;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.8.0";
}
