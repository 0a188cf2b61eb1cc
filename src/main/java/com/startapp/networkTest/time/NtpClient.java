/*
 * Asks one time server for the current time with a single 48-byte SNTP client packet and keeps the
 * answer for getNtpTime. requestTime stamps the request with the device's wall time and times the
 * round trip on the monotonic elapsed-realtime clock. It then turns the server's three stamps into
 * an offset that it adds to the local receive time. readTimeStamp and writeTimeStamp convert
 * between milliseconds since 1970 and NTP's 32.32 fixed-point seconds since 1900. ntpTime changes
 * only on success, so after a failure getNtpTime keeps the last good value, or 0 before any.
 */
package com.startapp.networkTest.time;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330): one request over UDP; the server's time is corrected by half the round
 * trip.
 */
public class NtpClient {
    private static final int NTP_PORT = 123;
    private static final int TIMEOUT_MS = 5000;
    private static final int PACKET_SIZE = 48;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    /** Seconds from 1900, where NTP time starts, to 1970. */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private long ntpTime;

    public boolean requestTime(String host) {
        return requestTime(host, NTP_PORT);
    }

    /**
     * @return true when the server answered; getNtpTime then gives its time
     */
    public boolean requestTime(String host, int port) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            socket.connect(InetAddress.getByName(host), port);
            byte[] buffer = new byte[PACKET_SIZE];
            // leap indicator 0, version 3, mode 3 (client)
            buffer[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // Derived from elapsed ticks rather than a second wall-clock read, so a clock change
            // during the wait cannot skew the round trip.
            long responseTime = requestTime + (SystemClock.elapsedRealtime() - requestTicks);

            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // With a request at 1000, server receive at 1600, server send at 1610 and local
            // response at 1220, the offset is (600 + 390) / 2 = 495. ntpTime is then 1715: the
            // server's send time plus half of the 210 ms spent on the wire.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    private static long read32(byte[] buffer, int offset) {
        // Each byte is masked with 0xFFL so bytes from 0x80 up stay unsigned instead of
        // sign-extending into the long.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = (time % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--, seconds >>= 8) buffer[offset + i] = (byte) seconds;
        for (int i = 7; i >= 4; i--, fraction >>= 8) buffer[offset + i] = (byte) fraction;
    }
}
