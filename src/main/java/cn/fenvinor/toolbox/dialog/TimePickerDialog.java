package cn.fenvinor.toolbox.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cn.fenvinor.toolbox.R;
import cn.fenvinor.toolbox.view.TimePickerView;

/**
 * A borderless dialog hosting a TimePickerView, seeded with an initial time from the arguments.
 * Confirming in the picker only dismisses the dialog. The callback fires from onDismiss with the
 * picker's current time, so every dismissal that reaches onDismiss reports a value, not just
 * confirm.
 */
public class TimePickerDialog extends DialogFragment {
  private static final String TAG = "TimePickerDialog";
  private TimePickerView mTimePickerView;
  private Callback mCallback;

  /**
   * The time is stored in the arguments so the picker can be re-seeded if the fragment is
   * re-created.
   */
  public static TimePickerDialog newInstance(int time) {
    TimePickerDialog timePickerDialog = new TimePickerDialog();
    Bundle args = new Bundle();
    args.putInt("time", time);
    timePickerDialog.setArguments(args);
    return timePickerDialog;
  }

  public void setCallback(Callback callback) {
    this.mCallback = callback;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Dialog dialog = getDialog();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    // The no-title feature is requested before the fragment sets the dialog's content, which
    // happens only after onCreateView returns.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return inflater.inflate(R.layout.dialog_time_picker, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mTimePickerView = view.findViewById(R.id.time_picker);
    // The confirm action just closes the dialog. Reporting the picked time is left to onDismiss.
    mTimePickerView.setOnConfirmListener(() -> {
      dismissAllowingStateLoss();
    });
    // The picker gets focus as soon as the dialog opens.
    mTimePickerView.requestFocus();
    Bundle arguments = getArguments();
    if (arguments != null) {
      int time = arguments.getInt("time");
      mTimePickerView.setTime(time);
    }
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
    // The view check covers a dismissal before onViewCreated has run. In that case no time is
    // reported.
    if (mCallback != null && mTimePickerView != null) {
      mCallback.onTimePickFinish(mTimePickerView.getTime());
    }
  }

  public interface Callback {
    void onTimePickFinish(int time);
  }
}
