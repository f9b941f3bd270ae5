package cn.fenvinor.toolbox.util.time;

import android.os.SystemClock;

import cn.fenvinor.toolbox.util.LogHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Network time: with NTP on, the time is asked of the NTP host over SNTP and the clock is set to it,
 * each time the host or the switch is set.
 */
public class TimeManager {
    private static final int NTP_PORT = 123;
    private static final int TIMEOUT = 5000;
    /**
     * Seconds from 1900 (NTP's epoch) to 1970.
     */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private static final TimeManager sInstance = new TimeManager();

    private volatile String mNtpHost;
    private volatile boolean mNtpTimeEnable;

    public static TimeManager getInstance() {
        return sInstance;
    }

    public void setNtpHost(String host) {
        mNtpHost = host;
        syncTime();
    }

    public void setNtpTimeEnable(boolean enable) {
        mNtpTimeEnable = enable;
        syncTime();
    }

    private void syncTime() {
        final String host = mNtpHost;
        if (!mNtpTimeEnable || host == null || host.isEmpty()) {
            return;
        }
        new Thread(() -> {
            long time = requestTime(host);
            if (time > 0) {
                boolean ok = SystemClock.setCurrentTimeMillis(time);
                LogHelper.print("ntp time from " + host + ": " + time + (ok ? "" : " (clock not set)"));
            }
        }, "NtpTime").start();
    }

    /**
     * The host's time in ms since 1970 adjusted by half the round trip, or -1 on failure.
     */
    static long requestTime(String host) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // LI 0, version 3, mode 3 (client)
            InetAddress address = InetAddress.getByName(host);
            long start = System.currentTimeMillis();
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long roundTrip = System.currentTimeMillis() - start;
            // transmit timestamp at bytes 40..47: seconds and fraction since 1900
            long seconds = readUnsigned32(buffer, 40);
            long fraction = readUnsigned32(buffer, 44);
            if (seconds == 0) return -1;
            return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L + roundTrip / 2;
        } catch (Exception e) {
            LogHelper.print("ntp request to " + host + " failed: " + e);
            return -1;
        }
    }

    private static long readUnsigned32(byte[] b, int offset) {
        return ((b[offset] & 0xFFL) << 24) | ((b[offset + 1] & 0xFFL) << 16)
                | ((b[offset + 2] & 0xFFL) << 8) | (b[offset + 3] & 0xFFL);
    }
}
