package com.startapp.networkTest;

import com.startapp.networkTest.time.NetworkTimeClock;

/**
 * Entry point of the network tests: their configuration and the one synchronized clock.
 */
public class NetworkTester {
    private static final Config config = new Config();
    private static NetworkTimeClock timeClock;

    public static class Config {
        /** The clock always syncs by NTP; its failures are throttled by the clock itself. */
        public boolean isNtpSyncEnabled() {
            return true;
        }
    }

    public static Config getConfig() {
        return config;
    }

    public static synchronized NetworkTimeClock getTimeClock() {
        if (timeClock == null) timeClock = new NetworkTimeClock();
        return timeClock;
    }
}
