/*
 * Names where a TimeInfo's time came from: GPS, an NTP server, or the device clock.
 */
package com.startapp.networkTest.enums;

public enum TimeSources {
    GPS,
    NTP,
    Device
}
