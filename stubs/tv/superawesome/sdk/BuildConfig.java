// Stand-in for the SuperAwesome SDK (ad service, not rebuilt): called members only.
package tv.superawesome.sdk;

public final class BuildConfig {
    public static final String VERSION_NAME = "7.2.13";
}
