/*
 * Static helpers that build and show one-shot message dialogs. One asks for confirmation before
 * calling CmdUtils.reboot; the other two only let the user acknowledge a message.
 */
package cn.fenvinor.toolbox.dialog;

import android.content.Context;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.util.CmdUtils;

public class AlertDialogs {
  public static void showRebootDialog(Context activity, String msg) {
    // The cancel listener is empty, so cancel only closes the dialog through the builder's default
    // dismissal. Only the confirm button triggers the reboot.
    new AlertDialog.Builder(activity)
        .setMessage(msg)
        .setNegativeButton(R.string.cancel, (dialog, which) -> {

        })
        .setPositiveButton(R.string.confirm, (dialog, which) -> CmdUtils.reboot())
        .show();
  }

  public static void showConfirmDialog(Context activity, String msg) {
    new AlertDialog.Builder(activity)
        .setMessage(msg)
        .setPositiveButton(R.string.me_know, (dialog, which) -> dialog.dismiss())
        .show();
  }
  public static void showSystemConfirmDialog(Context context, String msg) {
    // Unlike the other helpers, this one accepts any Context, including one that is not an
    // activity.
    AlertDialog.Builder builder=new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
    builder.setMessage(msg).setPositiveButton(context.getString(R.string.me_know), (dialog, which) -> dialog.dismiss());
    AlertDialog alertDialog=builder.create();
    // The window type has to be set after create(), when the window exists, and before show(). It
    // puts the dialog in a system alert window so it can appear without an activity window, which
    // the platform allows only with overlay permission.
    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    alertDialog.show();
  }
}
