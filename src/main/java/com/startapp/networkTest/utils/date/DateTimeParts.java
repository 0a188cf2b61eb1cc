package com.startapp.networkTest.utils.date;

/**
 * A moment split into its fields in the default time zone; month runs from 1 to 12.
 */
public class DateTimeParts {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int millisecond;
}
