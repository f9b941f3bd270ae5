package cn.fenvinor.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import cn.fenvinor.toolbox.util.TelephonyMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The host's board for the start command and the tests: the board's system properties from
 * stubs/board.properties, the log of the su stand-in, the log the logcat stand-in prints, and the
 * services the app starts.
 */
public final class Board {
    public static final File SU_LOG = new File(System.getenv().getOrDefault("SU_LOG", "target/su.log"));
    public static final File LOGCAT_LOG = new File(System.getenv().getOrDefault("LOGCAT_LOG", "target/logcat.log"));
    /** The services started since the last setUp, whose loops end at the next one. */
    private static final List<Service> STARTED = new ArrayList<>();

    private Board() {
    }

    /**
     * Sets the board's properties (model overrides ro.product.hd_model when not null), empties
     * the su log and starts the log anew (the app's android.util.Log lines); call before the
     * application is created. The background loops an earlier test left running are ended first,
     * so they do not move this test's clock.
     */
    public static void setUp(String model) throws IOException, InterruptedException {
        endLoops();
        Properties props = new Properties();
        try (FileReader reader = new FileReader(new File(System.getProperty("stubs.dir", "stubs"), "board.properties"))) {
            props.load(reader);
        }
        if (model != null) props.setProperty("ro.product.hd_model", model);
        // -Dboard.<key>=<value> sets more of the board's properties, e.g. -Dboard.persist.toolbox.apk_url=...
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("board.")) props.setProperty(key.substring(6), System.getProperty(key));
        }
        for (String key : props.stringPropertyNames()) {
            ShadowSystemProperties.override(key, props.getProperty(key));
        }
        SU_LOG.delete();
        if (ShadowLog.stream != null && ShadowLog.stream != System.out) ShadowLog.stream.close();
        LOGCAT_LOG.getParentFile().mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(LOGCAT_LOG), true, "UTF-8");
    }

    /**
     * Creates the application (MyApplication.onCreate runs) and creates and starts each service it
     * started, as Android would; returns the application.
     */
    public static Application start() {
        Application app = app();
        startRequestedServices(app);
        return app;
    }

    /**
     * Creates the application only: the services it asks for are not started, so their loops
     * do not run the clock during a test. The board's telephony answers for its data
     * subscription, and the board is online.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return app;
    }

    public static List<Service> startRequestedServices(Application app) {
        List<Service> services = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        STARTED.addAll(services);
        shadowOf(Looper.getMainLooper()).idle();
        return services;
    }

    /**
     * Destroys the services started since the last setUp (SettingService's loop ends), stops the 4G
     * monitor when its loop runs, and waits for both loops of this class loader to end.
     */
    private static void endLoops() throws InterruptedException {
        for (Service service : STARTED) service.onDestroy();
        STARTED.clear();
        for (Thread loop : Thread.getAllStackTraces().keySet()) {
            if (loop.getContextClassLoader() != Board.class.getClassLoader()) continue;
            if (loop.getName().equals("TelephonyMonitor")) TelephonyMonitor.getInstance().stop();
            if (loop.getName().equals("TelephonyMonitor") || loop.getName().equals("MainMonitorThread")) {
                loop.interrupt();
                loop.join(10000);
            }
        }
    }

    /**
     * The command lines given to su so far.
     */
    public static List<String> suLog() throws IOException {
        return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }

    /**
     * Waits (real time, at most timeoutMs) until the su log holds the line.
     */
    public static boolean waitForSu(String line, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            if (suLog().contains(line)) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
