// Stand-in for the SuperAwesome SDK (ad service, not rebuilt): called members only.
package tv.superawesome.sdk.publisher;

public class SAVersion {
    public static String getSDKVersion(String pluginName) {
        return "7.2.13";
    }
}
