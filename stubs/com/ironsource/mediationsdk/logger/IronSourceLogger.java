// Stand-in for the IronSource SDK (ad service, not rebuilt): called members only.
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {
    public enum IronSourceTag {}
}
