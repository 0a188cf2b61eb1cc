// Stand-in for the InMobi SDK (ad service, not rebuilt): called members only.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
