package cn.fenvinor.toolbox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cn.fenvinor.toolbox.R;

/**
 * A borderless dialog for entering a duration as separate minute and second fields. It splits an
 * initial total in seconds into the two fields, then joins them back into seconds on confirm and
 * hands the total to the listener before closing. Each field is parsed on its own, with
 * unparseable text counted as 0.
 */
public class TimeInputDialog extends DialogFragment implements View.OnClickListener {
  private static final String TAG = "TimeInputDialog";
  private EditText mEdtMinutes;
  private EditText mEdtSeconds;
  private OnConfirmListener mOnConfirmListener;


  /**
   * The time is a total number of seconds, which onViewCreated splits into minutes and seconds.
   */
  public static TimeInputDialog newInstance(int time) {
    TimeInputDialog timeInputDialog = new TimeInputDialog();
    Bundle args = new Bundle();
    args.putInt("time", time);
    timeInputDialog.setArguments(args);
    return timeInputDialog;
  }


  public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
    this.mOnConfirmListener = onConfirmListener;
  }



  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Dialog dialog = getDialog();
    // The no-title feature is requested before the fragment sets the dialog's content, which
    // happens only after onCreateView returns.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    final Window window = dialog.getWindow();
    if (window != null) {
      window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
      Log.d(TAG, "onCreateDialog: >>>");
    }
    return inflater.inflate(R.layout.dialog_sleep_time, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mEdtMinutes = view.findViewById(R.id.edt_minutes);
    mEdtSeconds = view.findViewById(R.id.edt_seconds);
    View btnConfirm = view.findViewById(R.id.btn_confirm);
    btnConfirm.setOnClickListener(this);
    Bundle arguments = getArguments();
    if (arguments != null) {
      int time = arguments.getInt("time");
      // Integer division and remainder split the total. For example, 125 becomes 2 minutes and 5
      // seconds. A negative total such as -5 becomes 0 and -5, because Java truncates toward zero.
      int minutes = time / 60;
      int second = time % 60;
      // 分钟
      mEdtMinutes.setText(String.valueOf(minutes));
      mEdtMinutes.setSelection(mEdtMinutes.getText().length());
      // 秒
      mEdtSeconds.setText(String.valueOf(second));
      mEdtSeconds.setSelection(mEdtSeconds.getText().length());

    }
    // Focus and the keyboard start on the minutes field.
    showInputMethod(mEdtMinutes);
  }

  private void showInputMethod(EditText editText) {
    editText.requestFocus();
    InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputManager != null) {
      inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
  }

  @Override
  public void onClick(View v) {
    // The fields are not range-checked, so seconds above 59 simply add on. For example, 1 minute
    // and 75 seconds gives 60 + 75 = 135. A blank or invalid field counts as 0.
    int totalTime = (getIntValue(mEdtMinutes) * 60) + getIntValue(mEdtSeconds);
    if (mOnConfirmListener != null) {
      mOnConfirmListener.onConfirm(totalTime);
    }
    // The listener runs before the dialog is dismissed.
    dismissAllowingStateLoss();
  }

  /**
   * Integer.parseInt throws on empty, non-numeric or out-of-range text, and each case yields 0.
   */
  private int getIntValue(EditText editText) {
    int n = 0;
    try {
      n = Integer.parseInt(editText.getText().toString());
    } catch (Exception ignored) { }
    return n;
  }

  public interface OnConfirmListener {
    void onConfirm(int time);
  }
}
