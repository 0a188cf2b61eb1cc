// Stand-in for the StartApp SDK (ad service, not rebuilt): called members only.
package com.startapp.sdk.adsbase;

public interface VideoListener {
    void onVideoCompleted();
}
