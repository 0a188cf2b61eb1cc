/*
 * Tests the SNTP client and the network time clock against a one-request server on a loopback UDP
 * socket. Each test moves the default time zone to +5:30 and restores it afterwards. When its
 * first sync fails, the clock reports device time. After the retry wait, it syncs through a client
 * swapped in by reflection that sends the pool host's request to the loopback server. It then
 * prefers a newer GPS fix.
 */
package com.startapp.networkTest.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.startapp.networkTest.NetworkTester;
import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.enums.TimeSources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NetworkTimeClockTest {
    /** 2030-03-17 17:46:40 UTC */
    static final long SERVER_TIME = 1_900_000_000_000L;
    /**
     * Offset between the NTP epoch and the Unix epoch, in seconds.
     */
    static final long SECONDS_1900_TO_1970 = 2_208_988_800L;

    DatagramSocket responder;
    TimeZone zone;

    /** A one-request SNTP server on loopback that answers SERVER_TIME, received and sent. */
    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // A half-hour offset checks that fractional zone offsets carry into TimestampOffset and
        // the formatted times.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Serves one request. receive blocks until a packet arrives or tearDown closes the socket,
        // which throws and ends the thread quietly.
        Thread server = new Thread(() -> {
            try {
                byte[] buffer = new byte[48];
                DatagramPacket request = new DatagramPacket(buffer, 48);
                responder.receive(request);
                byte[] answer = new byte[48];
                answer[0] = 0x1C; // version 3, mode 4 (server)
                System.arraycopy(buffer, 40, answer, 24, 8); // originate = the client's transmit
                // Receive and transmit times are both SERVER_TIME, which is the value the first
                // test expects the client to report.
                writeTime(answer, 32, SERVER_TIME);
                writeTime(answer, 40, SERVER_TIME);
                responder.send(new DatagramPacket(answer, 48, request.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        // A daemon, so a thread still waiting cannot keep the JVM from exiting.
        server.setDaemon(true);
        server.start();
    }

    @After
    public void tearDown() {
        responder.close();
        TimeZone.setDefault(zone);
    }

    /**
     * Writes millis as an NTP timestamp: 32-bit seconds since the NTP epoch, then a 32-bit binary
     * fraction, both big-endian. SERVER_TIME gives 1_900_000_000 + 2_208_988_800 = 4_108_988_800
     * seconds, which fits in 32 unsigned bits, and a fraction of 0. 500 ms would give 500 * 2^32 /
     * 1000 = 0x80000000.
     */
    static void writeTime(byte[] b, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--, seconds >>= 8) b[offset + i] = (byte) seconds;
        for (int i = 7; i >= 4; i--, fraction >>= 8) b[offset + i] = (byte) fraction;
    }

    @Test
    public void ntpClientGetsTheServersTime() {
        NtpClient client = new NtpClient();
        assertTrue(client.requestTime("127.0.0.1", responder.getLocalPort()));
        assertEquals(SERVER_TIME, client.getNtpTime());
        responder.close();
        // With the responder closed, a fresh client's request fails.
        assertFalse(new NtpClient().requestTime("127.0.0.1", responder.getLocalPort()));
    }

    @Test
    public void deviceTimeThenNtpThenANewerGpsFix() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the pool host can't be reached here: the first sync fails
        NetworkTimeClock clock = NetworkTester.getTimeClock();
        TimeInfo device = NetworkTimeClock.getTimeInfo();
        assertFalse(device.IsSynced);
        assertEquals(TimeSources.Device, device.TimeSource);
        // While unsynced, the clock gives system time, within 100 ms.
        assertEquals(System.currentTimeMillis(), NetworkTimeClock.getSyncedMillis(), 100);

        // 30 s after the failure the next read syncs again; the pool host answers from loopback
        String[] asked = new String[1];
        // Swaps the clock's private client for one that records the host asked and sends the
        // request to the loopback responder.
        Field client = NetworkTimeClock.class.getDeclaredField("ntpClient");
        client.setAccessible(true);
        client.set(clock, new NtpClient() {
            @Override
            public boolean requestTime(String host) {
                asked[0] = host;
                return requestTime("127.0.0.1", responder.getLocalPort());
            }
        });
        // 31 seconds pass the 30-second retry wait; the read here starts the sync but still
        // returns device time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(TimeSources.Device, NetworkTimeClock.getTimeInfo().TimeSource);
        assertEquals("0.de.pool.ntp.org", asked[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TimeInfo ntp = NetworkTimeClock.getTimeInfo();
        assertTrue(ntp.IsSynced);
        assertEquals(TimeSources.NTP, ntp.TimeSource);
        // The two seconds idled since the sync are added to the server's time.
        assertEquals(SERVER_TIME + 2000, ntp.TimestampMillis);
        assertEquals(2000, ntp.MillisSinceLastSync);
        assertEquals(System.currentTimeMillis() - SERVER_TIME - 2000, ntp.DeviceDriftMillis, 100);
        assertEquals(5.5f, ntp.TimestampOffset, 0);
        // 17:46:42 UTC is 23:16:42 in India
        assertEquals("2030-03-17 23:16:42.000", ntp.TimestampTableau);
        assertEquals("2030-03-17T23:16:42.000+05:30", ntp.TimestampDateTime);
        assertEquals(2030, ntp.year);
        assertEquals(3, ntp.month);
        assertEquals(17, ntp.day);
        assertEquals(23, ntp.hour);
        assertEquals(16, ntp.minute);
        assertEquals(42, ntp.second);

        // a GPS fix taken after the sync wins
        Location fix = new Location("gps");
        // 60 seconds after the server time, so the fix is newer than the NTP sync.
        fix.setTime(SERVER_TIME + 60_000);
        clock.updateFromGps(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TimeInfo gps = NetworkTimeClock.getTimeInfo();
        assertEquals(TimeSources.GPS, gps.TimeSource);
        // The fix time plus the one second idled since it was taken.
        assertEquals(SERVER_TIME + 61_000, gps.TimestampMillis);
        assertEquals(1000, gps.MillisSinceLastSync);
        assertEquals(SERVER_TIME + 61_000, NetworkTimeClock.getSyncedMillis());
    }
}
