/*
 * Runs the system ping as a child process, captures its stdout and stderr together, and parses the
 * text into a PingResult with the address, packet counts, loss, round-trip times and TTL. One
 * handler thread, shared by all calls, acts as a watchdog: each run posts a delayed message
 * carrying its process, and if the message fires first the process is destroyed, which unblocks
 * the read. An unreachable network or a failed launch gives a default PingResult. Each field
 * parser catches its own errors, so one malformed field does not prevent the others from being
 * set.
 */
package cn.fenvinor.toolbox.util;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class PingUtils {

    private static final String TAG = "PingUtils";

    private static final int MSG_CHECK_TIMEOUT = 1;

    /**
     * Shared by all calls and created lazily in initHandlerThread, with no lock around it.
     */
    private static Handler mHandler;

    public static PingResult ping(int times, int timeout, String target) {
        // The handler must exist before execPingCmd posts its watchdog message.
        initHandlerThread();
        String command = createSimplePingCommand(times, timeout, target);
        String output = execPingCmd(command);

        if (output != null && !output.contains("Network is unreachable"))
            return parsePingResult(output);
        else return new PingResult();
    }

    private static void initHandlerThread() {
        // Reuses the existing handler while its looper thread is alive; a new HandlerThread starts
        // only on first use or after the old thread has died.
        if (mHandler != null && mHandler.getLooper().getThread().isAlive()) return;

        HandlerThread handlerThread = new HandlerThread("CheckPingTimeOut");
        handlerThread.start();
        // Runs on the watchdog thread and destroys the process carried in the message; returning
        // true marks the message as handled.
        mHandler = new Handler(handlerThread.getLooper(), msg -> {
            if (msg.what == MSG_CHECK_TIMEOUT) {
                Process process = (Process)msg.obj;
                if (process != null) {
                    Log.d(TAG, "forceCloseProcess: " + process);
                    process.destroy();
                }
            }
            return true;
        });
    }

    private static PingResult parsePingResult(String strResult) {
        PingResult pingResult = new PingResult();
        try {
            // The error starts at 0 and can be replaced by the errors count from the statistics
            // line, or set to -1 if an exception reaches this method.
            pingResult.setError(0);
            pingResult.setOutput(strResult);
            pingResult.setIp(parseIpFromPing(strResult));

            parseLossFromPing(strResult, pingResult);
            parseDelayFromPing(strResult, pingResult);
            parseTtlFromPing(strResult, pingResult);
        } catch (Exception e) {
            pingResult.setError(-1);
            e.printStackTrace();
        }

        return pingResult;
    }


    private static String parseIpFromPing(String input) {
        String ip = null;
        try {
            if (input.contains("ping")) {
                // Takes the text between the first "(" and the first ")", so a line such as "PING
                // host (addr) ..." gives "addr"; if either parenthesis is missing, the method
                // throws inside and returns null.
                ip = input.substring(input.indexOf("(") + 1,
                        input.indexOf(")"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    private static void parseDelayFromPing(String input, PingResult result) {
        try {
            if (input.contains("rtt")) {
                // Skips past "= " after "rtt" and splits on "/"; for example, "rtt
                // min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms" sets 1.1, 2.2 and 3.3, and 0.4 once " ms"
                // is cut off.
                String delay = input.substring(input.indexOf("rtt"));
                delay = delay.substring(delay.indexOf("=") + 2);
                String [] rtts = delay.split("/");
                result.setRttMin(Float.parseFloat(rtts[0]));
                result.setRttAvg(Float.parseFloat(rtts[1]));
                result.setRttMax(Float.parseFloat(rtts[2]));
                result.setRttMDev(Float.parseFloat(rtts[3].substring(0,rtts[3].indexOf(" ms"))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void parseTtlFromPing(String input, PingResult result) {
        try {
            if (input.contains("ttl")) {
                // Takes from the first "ttl" to the end of that line, then skips the 4 characters
                // of "ttl=" and stops at the next space; for example, "ttl=64 time=1.2 ms" gives
                // 64.
                String ttl = input.substring(input.indexOf("ttl"), input.indexOf("\n", input.indexOf("ttl")));
                ttl = ttl.substring(4,ttl.indexOf(" "));
                result.setTtl(Integer.parseInt(ttl));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void parseLossFromPing(String input, PingResult pingResult) {
        try {
            if (input.contains("statistics")) {
                // Reads the line after the "statistics" header and splits it on ", "; for example,
                // "4 packets transmitted, 4 received, 0% packet loss, time 3004ms" sets 4, 4, 0.0
                // and 3004. An exception in one field skips all later fields.
                String loss = input.substring(input.indexOf("\n", input.indexOf("statistics")) + 1);
                loss = loss.substring(0, loss.indexOf("\n"));
                String[] fields = loss.split(", ");
                for (String s : fields) {
                    if (s.contains(" packets transmitted")) {
                        pingResult.setTransmitted(Integer.parseInt(s.substring(0,s.indexOf(" packets transmitted"))));
                    }
                    // Accepts both the " packets received" and the plain " received" wording.
                    if (s.contains(" packets received")) {
                        pingResult.setReceived(Integer.parseInt(s.substring(0,s.indexOf(" packets received"))));
                    } else if (s.contains(" received")) {
                        pingResult.setReceived(Integer.parseInt(s.substring(0,s.indexOf(" received"))));
                    }

                    if (s.contains(" errors")) {
                        pingResult.setError(Integer.parseInt(s.substring(0, s.indexOf(" errors"))));
                    }

                    if (s.contains(" packet loss")) {
                        pingResult.setLossRate(Float.parseFloat(s.substring(0,s.indexOf("%"))));
                    }

                    if (s.contains("time")) {
                        // The number lies between the last 'e' plus a space and "ms"; in "time
                        // 3004ms" the 'e' is at index 3, so the substring starts at 5 and gives
                        // "3004".
                        pingResult.setAllTime(Integer.parseInt(s.substring(s.lastIndexOf("e") + 2,s.indexOf("ms"))));
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String execPingCmd(String strCmd) {
        Process process = null;
        try {
            Log.d(TAG, "execPingCmd: " + strCmd);
            // stderr is read with stdout, so an error such as "Network is unreachable" is seen.
            process = new ProcessBuilder(strCmd.split("\\s+")).redirectErrorStream(true).start();

            // force the process to end if it is still running after 60s
            Message message = Message.obtain();
            message.what = MSG_CHECK_TIMEOUT;
            message.obj = process;
            mHandler.sendMessageDelayed(message, 60 * 1000);

            InputStream is = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String strLine = null;
            StringBuilder strResult = new StringBuilder();
            while (null != (strLine = reader.readLine())) {
                strResult.append(strLine).append("\n");
            }
            reader.close();
            is.close();
            // Cancels only this process's pending watchdog message, matched through obj; the
            // finally block repeats the cancel so error paths also clear it.
            mHandler.removeMessages(MSG_CHECK_TIMEOUT, process);
            return strResult.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            mHandler.removeMessages(MSG_CHECK_TIMEOUT, process);
            // Destroying the process after normal completion as well makes sure the child is ended
            // before returning.
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static String createSimplePingCommand(int times, int timeout, String domain) {
        // Before Android N the command goes through busybox ping, and from N on it runs
        // /system/bin/ping directly. For example, ping(4, 5, host) on N gives "/system/bin/ping -c
        // 4 -w 5  host".
        return String.format(Locale.ENGLISH, "%s -c %d -w %d  %s"
                ,Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? "busybox ping" : "/system/bin/ping"
                ,times, timeout, domain);
    }

    private static void sendCheckMessage(boolean show, Process process) {
        // Clears every pending watchdog message, whatever process it carries, and then, when show
        // is true, posts a fresh one that fires after 40 seconds.
        if (mHandler.hasMessages(MSG_CHECK_TIMEOUT))
            mHandler.removeMessages(MSG_CHECK_TIMEOUT);
        if (show) {
            Message message = Message.obtain();
            message.what = MSG_CHECK_TIMEOUT;
            message.obj = process;
            mHandler.sendMessageDelayed(message, 40 * 1000);
        }
    }


}
