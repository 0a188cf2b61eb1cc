package com.startapp.networkTest.data;

import com.startapp.networkTest.enums.TimeSources;

/**
 * The synchronized time at one moment, as NetworkTimeClock.getTimeInfo fills it.
 */
public class TimeInfo {
    public boolean IsSynced;
    /** Device time less synced time: positive when the device clock is ahead. */
    public long DeviceDriftMillis;
    public long MillisSinceLastSync;
    public TimeSources TimeSource;
    public String TimestampTableau;
    public String TimestampDateTime;
    /** Offset of the default time zone, in hours. */
    public float TimestampOffset;
    public long TimestampMillis;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int millisecond;
}
