/*
 * No-op action that MyAdWorker runs after an interstitial closes; subclasses override run.
 */
package com.galronor.phonebooster;

public class MyAdCallback {
    public void run(){}
}
