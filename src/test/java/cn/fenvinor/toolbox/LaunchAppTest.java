/*
 * Boots the app under Robolectric, finds the activity that answers a MAIN/LAUNCHER intent for the
 * app's package, and drives it with the comma-separated names in the app.clicks property. startApp
 * hands each name to find, which tries a resource id first and then polls withText over the latest
 * dialog and the screen. After each click, settle lets background threads run and then drains the
 * main looper, and any activity that was started becomes the current screen. At the end, capture
 * writes the view tree built by dump and a PNG of the screen, and of any showing dialog, into the
 * app.out directory.
 */
package cn.fenvinor.toolbox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, with Robolectric as the host: the board's properties
 * (stubs/board.properties, -Dapp.model to pick another model), MyApplication and the services it
 * starts, then the LAUNCHER activity; clicks the views named in -Dapp.clicks (id names or shown
 * texts), prints the visible views with their texts and the toasts shown, and saves screenshots to
 * target/app-run/.
 *
 *   mvn -B test -Dtest=LaunchAppTest [-Dapp.model=M8D] [-Dapp.clicks=item_usb_mode]
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = BoardClock.class)
public class LaunchAppTest {

    @Test
    public void startApp() throws Exception {
        // The property is null when -Dapp.model is not given, and it is passed on as is.
        Board.setUp(System.getProperty("app.model"));
        Application app = Board.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // With flags 0, resolveActivity returns null when nothing matches; the assert turns that
        // into a readable failure instead of a NullPointerException on ri.activityInfo.
        ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no LAUNCHER activity in the manifest", ri);
        Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the decor view is laid out before the
        // first click; the launch intent is handed over so the activity sees the intent Android
        // would give it.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // With no property, the default "" splits into one blank element, which is skipped, so no
        // clicks run; empty items such as "a,,b" are skipped too, and names are trimmed.
        for (String name : System.getProperty("app.clicks", "").split(",")) {
            if (name.isBlank()) continue;
            View target = find(activity, name.trim());
            assertNotNull("no view id/" + name + " nor text \"" + name + "\"", target);
            target.performClick();
            settle(3); // as a user pauses between clicks
            // getNextStartedActivity takes one queued intent per click, so at most one started
            // activity is followed after each click.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The new activity replaces the current one for the later finds and captures; this
                // needs an explicit intent, because next.getComponent() is dereferenced.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        // 20 rounds of settle take about 2 s of wall time.
        settle(20); // let the screen's background loads (e.g. the APK catalog) finish
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        // The default relative path resolves against the working directory, and mkdirs does
        // nothing when the directory already exists.
        File out = new File(System.getProperty("app.out", "../app-run"));
        out.mkdirs();
        Bitmap bmp = capture(activity.getWindow().getDecorView(), out, "activity");
        // Only the latest dialog is checked, and it is skipped once it has been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            capture(dialog.getWindow().getDecorView(), out, "dialog");
        }
        System.out.println("su log:\n" + String.join("\n", Board.suLog()));
        // A pixel value of 0 is fully transparent black; the test passes if either the centre
        // pixel or the pixel at (1,1) has anything drawn.
        assertTrue("screenshot is blank", bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2) != 0 || bmp.getPixel(1, 1) != 0);
    }

    /**
     * The view with that id name, else the clickable view that shows that text, on the screen or
     * on its dialog (waiting up to 5 s for a background load to show it).
     */
    private static View find(Activity activity, String name) throws InterruptedException {
        // getIdentifier returns 0 when no id resource has this name, and only then is the text
        // search tried; if an id exists but its view is not on this screen, the result is null and
        // startApp's assert fails.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id != 0) return activity.findViewById(id);
        // 50 rounds of settle(1), about 100 ms each, make up the 5 s; each round drains the main
        // looper so views posted by a finished load can appear.
        for (int i = 0; i < 50; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog is searched first, so a dialog button wins over a screen label with the
            // same text.
            View found = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), name) : null;
            if (found == null) found = withText(activity.getWindow().getDecorView(), name);
            if (found != null) return found;
            settle(1);
        }
        return null;
    }

    private static View withText(View v, String text) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden labels
        // never match.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The match is exact and case-sensitive on the whole shown text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            View clickable = v;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
            return clickable.isClickable() ? clickable : v;
        }
        // The search is depth-first in child index order, so the first match in that order wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void settle(int tenthsOfASecond) throws InterruptedException {
        for (int i = 0; i < tenthsOfASecond; i++) {
            // The real sleep gives background threads time to post their results, and idle then
            // runs what they posted on the main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Bitmap capture(View root, File out, String name) throws Exception {
        StringBuilder tree = new StringBuilder();
        dump(root, 0, tree);
        Files.write(new File(out, name + "-tree.txt").toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(tree);
        // The size comes from the laid-out root; createBitmap throws IllegalArgumentException when
        // the width or height is 0, so the view must have had a layout pass.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (OutputStream os = new FileOutputStream(new File(out, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return bmp;
    }

    /**
     * Visible views only, with id and text.
     */
    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
        // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids
        // that have no resource entry, such as generated ids.
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // an id without a name
            }
        }
        // Each line reads like "  TextView id/tv_version \"V1.0\"": two spaces per depth level,
        // the simple class name, the optional id and the quoted text.
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
