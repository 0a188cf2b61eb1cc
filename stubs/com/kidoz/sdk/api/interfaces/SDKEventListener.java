// Stand-in for the Kidoz SDK (ad service, not rebuilt): called members only.
package com.kidoz.sdk.api.interfaces;

public interface SDKEventListener {
    void onInitSuccess();

    void onInitError(String error);
}
