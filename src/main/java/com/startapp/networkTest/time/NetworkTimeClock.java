/*
 * Keeps corrected wall-clock time by pairing a reference timestamp, from an NTP reply or a GPS
 * fix, with the elapsed-realtime reading taken at that moment. Current time is then the reference
 * plus the elapsed realtime since, so it is unaffected by later changes to the device clock. The
 * static getters use the shared clock from NetworkTester, prefer the source that synced most
 * recently, and fall back to the device clock. A background NtpSyncTask writes the NTP base, and
 * the getters start a new one once that base is over eight hours old.
 */
package com.startapp.networkTest.time;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.iab.omid.library.startapp.TimestampFormat;
import com.startapp.networkTest.NetworkTester;
import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.enums.TimeSources;
import com.startapp.networkTest.threads.ThreadManager;
import com.startapp.networkTest.utils.date.DateTimeParts;

import java.util.TimeZone;

public class NetworkTimeClock {
    private static final String TAG = NetworkTimeClock.class.getSimpleName();
    /**
     * This is true only while an NtpSyncTask runs between onPreExecute and onPostExecute.
     * refreshIfStale checks it so that no second request starts during that time.
     */
    private boolean syncing;
    private NtpClient ntpClient;
    /**
     * This is volatile because doInBackground writes it on a worker thread while the getters read
     * it on other threads.
     */
    private volatile boolean ntpSynced;
    private boolean gpsSynced;
    /**
     * For time synced by local NTP pool, base elapsed realtime for calculations
     */
    private volatile long ntpSyncElapsed;

    /**
     * For time synced by local NTP pool, base timestamp for calculations
     */
    private volatile long ntpSyncTime;

    /**
     * For time synced by GPS, base elapsed realtime for calculations
     */
    private long gpsSyncElapsed;

    /**
     * For time synced by GPS, base timestamp for calculations
     */
    private long gpsSyncTime;

    /**
     * Elapsed realtime of the last failed NTP request
     */
    private long lastFailedAttemptElapsed;

    /**
     * Every base value starts at -1, so any real GPS elapsed reading (0 or more) counts as newer
     * than an NTP base that never synced.
     */
    public NetworkTimeClock() {
        syncing = false;
        this.ntpClient = new NtpClient();
        ntpSynced = false;
        gpsSynced = false;
        ntpSyncElapsed = -1;
        ntpSyncTime = -1;
        gpsSyncElapsed = -1;
        gpsSyncTime = -1;

        if (NetworkTester.getConfig().isNtpSyncEnabled())
            startNtpSync();
    }

    /**
     * From Honeycomb on, plain execute runs tasks serially on one shared thread, so the task is
     * sent to the ThreadManager executor instead.
     */
    private void startNtpSync() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            new NtpSyncTask().execute();
        else
            new NtpSyncTask().executeOnExecutor(ThreadManager.getInstance().getExecutor());
    }

    private void refreshIfStale() {
        if (!NetworkTester.getConfig().isNtpSyncEnabled()) {
            return;
        }
        boolean doRefresh = false;

        //Avoid threads spam
        if (syncing == false) {

            long msecElapsedSinceFailedAttempt = SystemClock.elapsedRealtime() - lastFailedAttemptElapsed;
            // lastFailedAttemptElapsed starts at 0, so before any failure this measures time since
            // boot. Because a success never changes it, the 30-second wait only follows a failed
            // request.
            if (msecElapsedSinceFailedAttempt > 30000L) {
                //Failed connection - auto refresh if attempt happened more than 30 seconds ago
                doRefresh = true;
            }
        }
        if (doRefresh) {
            startNtpSync();
        }
    }

    public static TimeInfo getTimeInfo() {
        NetworkTimeClock clock = NetworkTester.getTimeClock();
        TimeInfo timeInfo = new TimeInfo();
        timeInfo.IsSynced = clock.ntpSynced || clock.gpsSynced;

        long syncedMillis;
        // GPS wins only if its base was taken later. For example, gpsSyncElapsed 9,000 against
        // ntpSyncElapsed 5,000 selects GPS.
        if ((clock.gpsSynced) && (clock.gpsSyncElapsed > clock.ntpSyncElapsed)) {
            syncedMillis = clock.gpsSyncTime + (SystemClock.elapsedRealtime() - clock.gpsSyncElapsed);
            timeInfo.DeviceDriftMillis = System.currentTimeMillis() - syncedMillis;
            timeInfo.MillisSinceLastSync = syncedMillis - clock.gpsSyncTime;
            timeInfo.TimeSource = TimeSources.GPS;
            //Refresh only if last NTP sync was 8+ hours ago
            if (SystemClock.elapsedRealtime() - clock.ntpSyncElapsed > 28800000L) {
                clock.refreshIfStale();
            }
        } else if (clock.ntpSynced) {
            //Refresh only if last NTP sync was 8+ hours ago
            if (SystemClock.elapsedRealtime() - clock.ntpSyncElapsed > 28800000L) {
                clock.refreshIfStale();
            }
            // Example: ntpSyncTime 1,000,000, ntpSyncElapsed 5,000 and elapsed realtime now 8,000
            // give 1,003,000. If the device clock reads 1,003,400, the drift is 400 and
            // MillisSinceLastSync is 3,000. The refresh above only starts an async task, so this
            // still uses the old base.
            syncedMillis = clock.ntpSyncTime + (SystemClock.elapsedRealtime() - clock.ntpSyncElapsed);
            timeInfo.DeviceDriftMillis = System.currentTimeMillis() - syncedMillis;
            timeInfo.MillisSinceLastSync = syncedMillis - clock.ntpSyncTime;
            timeInfo.TimeSource = TimeSources.NTP;
        } else {
            clock.refreshIfStale();
            syncedMillis = System.currentTimeMillis();
            timeInfo.TimeSource = TimeSources.Device;
        }
        timeInfo.TimestampTableau = TimestampFormat.tableau(syncedMillis);
        timeInfo.TimestampDateTime = TimestampFormat.iso8601(syncedMillis);
        int offsetInMillis = TimeZone.getDefault().getOffset(syncedMillis);
        // Converts the zone offset at that instant from milliseconds to hours, so 7,200,000
        // becomes 2.0 and 19,800,000 becomes 5.5.
        timeInfo.TimestampOffset = offsetInMillis / 1000.0f / 60 / 60;
        timeInfo.TimestampMillis = syncedMillis;

        DateTimeParts dateTime = TimestampFormat.parts(syncedMillis);
        timeInfo.year = dateTime.year;
        timeInfo.month = dateTime.month;
        timeInfo.day = dateTime.day;
        timeInfo.hour = dateTime.hour;
        timeInfo.minute = dateTime.minute;
        timeInfo.second = dateTime.second;
        timeInfo.millisecond = dateTime.millisecond;
        return timeInfo;
    }

    /**
     * Location.getTime is the fix's UTC time. Pairing it with elapsed realtime read now turns it
     * into a base just like an NTP reply, and it replaces any earlier GPS base.
     */
    public final void updateFromGps(Location location) {
        this.gpsSyncTime = location.getTime();
        this.gpsSyncElapsed = SystemClock.elapsedRealtime();
        this.gpsSynced = true;
    }

    /**
     * Get current synchronized time in millis
     *
     * @return synchronized time in millis
     */
    public static long getSyncedMillis() {
        NetworkTimeClock clock = NetworkTester.getTimeClock();

        if ((clock.gpsSynced) && (clock.gpsSyncElapsed > clock.ntpSyncElapsed)) {
            //Refresh only if last NTP sync was 8+ hours ago
            if (SystemClock.elapsedRealtime() - clock.ntpSyncElapsed > 28800000L) {
                clock.refreshIfStale();
            }

            return clock.gpsSyncTime + (SystemClock.elapsedRealtime() - clock.gpsSyncElapsed);
        } else if (clock.ntpSynced) {
            if (SystemClock.elapsedRealtime() - clock.ntpSyncElapsed > 28800000L) {
                clock.refreshIfStale();
            }

            return clock.ntpSyncTime + (SystemClock.elapsedRealtime() - clock.ntpSyncElapsed);
        } else {
            clock.refreshIfStale();
            return System.currentTimeMillis();
        }
    }

    final class NtpSyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            NetworkTimeClock.this.syncing = true;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                String defaultReferenceServer = "0.de.pool.ntp.org";

                // On failure, only the failure time is recorded, which holds off the next attempt
                // in refreshIfStale for 30 seconds.
                if (NetworkTimeClock.this.ntpClient.requestTime(defaultReferenceServer)) {
                    long ntpTime = NetworkTimeClock.this.ntpClient.getNtpTime();
                    // Accept only timestamps within a plausible range
                    if ((ntpTime > 1458564533202l) && (ntpTime < 3468524400000l)) {
                        // A reply outside the range updates nothing here, not even the failure
                        // time.
                        NetworkTimeClock.this.ntpSyncElapsed = SystemClock.elapsedRealtime();
                        NetworkTimeClock.this.ntpSyncTime = ntpTime;
                        NetworkTimeClock.this.ntpSynced = true;
                    }
                } else {
                    NetworkTimeClock.this.lastFailedAttemptElapsed = SystemClock.elapsedRealtime();
                }
            } catch (Exception e) {
                // ignore
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs on the main thread after doInBackground returns, including when an
            // exception was swallowed, so syncing is cleared and later refreshes can start.
            NetworkTimeClock.this.syncing = false;
        }
    }
}
