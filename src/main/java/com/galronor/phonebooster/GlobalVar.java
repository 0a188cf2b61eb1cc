package com.galronor.phonebooster;

/**
 * Process-wide flags.
 */
public class GlobalVar {
    /**
     * True while AppManager is open; removals then show a toast instead of a notification.
     */
    public static boolean runnedAppManager = false;
}
