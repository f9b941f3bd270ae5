package cn.fenvinor.toolbox;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What a user does on a screen, for the tests: open a screen, click, pick in a menu, read a toast.
 */
public final class Ui {
    private Ui() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent());
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        OPEN.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> OPEN = new HashMap<>();

    /**
     * Closes the screen as Android does after finish() or back: paused, stopped, destroyed.
     */
    public static void close(Activity activity) {
        ActivityController<?> controller = OPEN.remove(activity);
        controller.pause().stop().destroy();
        idle();
    }

    /**
     * Recreates the screen as Android does on a rotation, and returns the new one.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) OPEN.remove(activity);
        controller.recreate();
        OPEN.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /**
     * Opens the screen that the activity started last.
     */
    public static Activity openNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return fragment;
    }

    /**
     * Picks the item at index in the ListMenuDialog that the activity shows.
     */
    public static void pickMenuItem(FragmentActivity activity, int index) {
        Dialog dialog = dialog(activity, "ListMenuDialog").getDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        assertNotNull("no menu item " + index, holder);
        holder.itemView.performClick();
        idle();
    }

    /**
     * Clicks the item at index of a RecyclerView on screen.
     */
    public static View listItem(RecyclerView list, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        assertNotNull("no list item " + index, holder);
        return holder.itemView;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
