// Stand-in for the IronSource SDK (ad service, not rebuilt): called members only.
package com.ironsource.mediationsdk.logger;

public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int level);
}
