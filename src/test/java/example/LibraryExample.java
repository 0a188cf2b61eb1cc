package example;

import android.location.Location;

import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.NetworkTester;
import com.startapp.networkTest.time.NetworkTimeClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's use, as an app or an engine plug-in makes it. Not a test: no Surefire pattern
 * matches it; the README's command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() {
        // the synced clock: the device's time until NTP answers, then a GPS fix
        print(NetworkTimeClock.getTimeInfo());
        Location fix = new Location("gps");
        fix.setTime(System.currentTimeMillis() + 1500);
        NetworkTester.getTimeClock().updateFromGps(fix);
        print(NetworkTimeClock.getTimeInfo());
    }

    static void print(TimeInfo t) {
        System.out.println("time: " + t.TimeSource + " synced=" + t.IsSynced + " " + t.TimestampDateTime
                + " (tableau " + t.TimestampTableau + ", offset " + t.TimestampOffset + " h, drift "
                + t.DeviceDriftMillis + " ms, " + t.MillisSinceLastSync + " ms since sync)");
    }
}
