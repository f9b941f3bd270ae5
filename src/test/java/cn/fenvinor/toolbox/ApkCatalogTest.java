/*
 * Runs the APK install and version screens against a catalog that a JDK HttpServer serves on a
 * loopback port. The board model and catalog URL are set as system properties. Each test first
 * calls serveCatalog, which starts the server, resets the board with the model and points
 * persist.toolbox.apk_url at the server's port before the application is created. The screens load
 * in the background, so waitFor and waitForInstall poll in real time and drain the main looper
 * between polls until the progress view or the installed file shows the work has ended. tearDown
 * stops the server after each test.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvinor.toolbox.activity.ApkInstallActivity;
import cn.fenvinor.toolbox.activity.ApkVersionInfoActivity;
import cn.fenvinor.toolbox.util.FileUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The APK catalog, served on loopback from stubs/catalog by a plain static HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = BoardClock.class)
public class ApkCatalogTest {
    /**
     * Set by serveCatalog; it is still null if a test fails before that, hence the null check in
     * tearDown.
     */
    private HttpServer mServer;

    /**
     * The model replaces ro.product.hd_model, and the catalog differs per model: 3288S lists one
     * app and 3566S lists two DemoPlayer versions.
     */
    private void serveCatalog(String model) throws Exception {
        // The stubs/catalog folder, or the catalog folder under the stubs.dir system property when
        // that is set.
        File root = new File(System.getProperty("stubs.dir", "stubs"), "catalog");
        // Port 0 lets the OS pick a free port; a backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // The request path is resolved under root, so /x/y is read from root/x/y.
            File file = new File(root, exchange.getRequestURI().getPath());
            // like python3 -m http.server, a missing file is answered with an error page
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "<html>404 Not Found</html>".getBytes();
            // The length passed must be the body's exact byte count, because sendResponseHeaders
            // fixes the Content-Length from it.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            // Closing the response body ends the exchange, so the client's read completes.
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        mServer.start();
        Board.setUp(model);
        ShadowSystemProperties.override("persist.toolbox.apk_url", "http://127.0.0.1:" + mServer.getAddress().getPort());
        // The application is created only now, so it starts with the model and URL already in
        // place.
        Board.app();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, without waiting for open exchanges.
        if (mServer != null) mServer.stop(0);
    }

    /**
     * Polls every 20 ms for up to 10 s of real time and drains the main looper each round so
     * posted results reach the views. On timeout, the final assert reports the actual visibility.
     */
    private static void waitFor(View view, int visibility) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (view.getVisibility() != visibility && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertEquals(visibility, view.getVisibility());
    }

    @Test
    public void catalogListsThisBoardsAppsAndTheirVersions() throws Exception {
        serveCatalog("3288S");
        ApkInstallActivity screen = Ui.open(ApkInstallActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_apk_info);
        // The progress view going GONE marks the end of the catalog load.
        waitFor(screen.findViewById(R.id.ll_progress), View.GONE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("DemoClock", ((TextView) Ui.listItem(list, 0).findViewById(R.id.tv_apk_info)).getText().toString());
        Ui.listItem(list, 0).performClick();
        // Tapping the row opens the version screen for that app.
        ApkVersionInfoActivity versions = (ApkVersionInfoActivity) Ui.openNext(screen);
        RecyclerView versionList = versions.findViewById(R.id.rv_apk_version_info);
        waitFor(versions.findViewById(R.id.ll_progress), View.GONE);
        assertEquals(1, versionList.getAdapter().getItemCount());
        assertEquals("DemoClock_1.0", ((TextView) Ui.listItem(versionList, 0).findViewById(R.id.tv_apk_version_info)).getText().toString());
        // its version also lists a board with no file yet
        confirmVersion(versionList, 0);
        waitForInstall(versions, "DemoClock_1.0.apk");
    }

    /**
     * Waits until the picked file is renamed and the install has ended, and checks that it ran.
     */
    private static File waitForInstall(ApkVersionInfoActivity screen, String name) throws Exception {
        // The APK is expected in the folder FileUtils gives for the screen, under the name
        // App_version.apk.
        File installed = new File(FileUtils.getApkListFilePath(screen), name);
        long end = System.currentTimeMillis() + 10000;
        while (!installed.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Ui.idle();
        }
        // On failure, the message carries the last toast and the su log to show how far the
        // install got.
        assertTrue(Ui.toast() + " " + Board.suLog(), installed.exists());
        // The file appears before the install ends, so the progress view is waited on as well.
        waitFor(screen.findViewById(R.id.ll_progress), View.GONE);
        assertTrue(Board.suLog().contains("pm install -r '" + installed.getAbsolutePath() + "'"));
        return installed;
    }

    /**
     * Taps a version row, then presses the positive button of the dialog that opens. The looper is
     * drained after each step so the dialog exists before its button is pressed.
     */
    private static void confirmVersion(RecyclerView list, int index) {
        Ui.listItem(list, index).performClick();
        Ui.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    @Test
    public void pickedVersionIsDownloadedRenamedAndInstalled() throws Exception {
        serveCatalog("3566S");
        // Opened directly, with appName in the intent in place of a tap on the catalog screen.
        ApkVersionInfoActivity screen = Ui.open(ApkVersionInfoActivity.class, new Intent().putExtra("appName", "DemoPlayer"));
        RecyclerView list = screen.findViewById(R.id.rv_apk_version_info);
        waitFor(screen.findViewById(R.id.ll_progress), View.GONE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("DemoPlayer_1.2", ((TextView) Ui.listItem(list, 0).findViewById(R.id.tv_apk_version_info)).getText().toString());
        confirmVersion(list, 0);

        File installed = waitForInstall(screen, "DemoPlayer_1.2.apk");
        // The stub APK's bytes name the board-specific file, so this shows the 3566S file was
        // fetched and saved under the shorter name.
        assertTrue(new String(Files.readAllBytes(installed.toPath())).contains("DemoPlayer_3566S_1.2.apk"));
        String noFile = "Download failed: " + screen.getString(R.string.no_found_model);
        // A download that succeeds shows no no-file toast.
        assertFalse(ShadowToast.showedToast(noFile));

        // 1.1 has no file for this board
        int toasts = ShadowToast.shownToastCount();
        confirmVersion(list, 1);
        // Picking 1.1 adds exactly one toast, and it is the no-file message.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(noFile, Ui.toast());
    }

    @Test
    public void errorPageOrServerDownShowsTheLoadFailedMessage() throws Exception {
        serveCatalog("40S");
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // Overridden after serveCatalog, so this screen reads the /missing prefix and gets the 404
        // page.
        ShadowSystemProperties.override("persist.toolbox.apk_url", url + "/missing");
        ApkInstallActivity screen = Ui.open(ApkInstallActivity.class);
        // A failed load shows the tips view.
        waitFor(screen.findViewById(R.id.tv_tips), View.VISIBLE);
        assertEquals(screen.getString(R.string.load_fail_check_network_msg), Ui.toast());

        ShadowSystemProperties.override("persist.toolbox.apk_url", url);
        // With the server stopped, the connection itself fails, which is the second failure case.
        mServer.stop(0);
        // Clearing old toasts keeps the first screen's message from being read as this one's.
        ShadowToast.reset();
        ApkInstallActivity down = Ui.open(ApkInstallActivity.class);
        waitFor(down.findViewById(R.id.tv_tips), View.VISIBLE);
        assertEquals(down.getString(R.string.load_fail_check_network_msg), Ui.toast());
    }
}
