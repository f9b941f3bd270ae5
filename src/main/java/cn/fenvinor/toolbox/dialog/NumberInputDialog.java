/*
 * A borderless dialog with one numeric field that is pre-filled from the arguments and focused
 * with the keyboard shown. On confirm, the text is parsed to an int and handed to the listener,
 * and then the dialog closes. Parsing never fails outward: anything that is not a valid int
 * becomes 0.
 */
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

public class NumberInputDialog extends DialogFragment implements View.OnClickListener {
  private static final String TAG = "NumberInputDialog";
  private EditText mEdtNumber;
  private OnConfirmListener mOnConfirmListener;


  public static NumberInputDialog newInstance(int n) {
    NumberInputDialog numberInputDialog = new NumberInputDialog();
    Bundle args = new Bundle();
    args.putInt("number", n);
    numberInputDialog.setArguments(args);
    return numberInputDialog;
  }


  public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
    this.mOnConfirmListener = onConfirmListener;
  }



  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Dialog dialog = getDialog();
    // The no-title feature is requested before the window is styled and before the fragment sets
    // the dialog's content. The fragment does that after this method returns.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    final Window window = dialog.getWindow();
    if (window != null) {
      window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
      Log.d(TAG, "onCreateDialog: >>>");
    }
    return inflater.inflate(R.layout.dialog_number_input, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mEdtNumber = view.findViewById(R.id.edt_number);
    View btnConfirm = view.findViewById(R.id.btn_confirm);
    btnConfirm.setOnClickListener(this);
    Bundle arguments = getArguments();
    if (arguments != null) {
      int n = arguments.getInt("number");
      mEdtNumber.setText(String.valueOf(n));
      // Placing the cursor after the last digit lets the user delete or append at once. For
      // example, with 42 in the field, the cursor sits at index 2.
      mEdtNumber.setSelection(mEdtNumber.getText().length());
    }
    // Focus and the keyboard are requested at once, so the user can type without tapping the
    // field.
    showInputMethod(mEdtNumber);
  }

  private void showInputMethod(EditText editText) {
    editText.requestFocus();
    InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputManager != null) {
      // SHOW_FORCED asks the input method to open even though the focus was set by code rather
      // than by a user touch.
      inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
  }

  @Override
  public void onClick(View v) {
    // The listener runs before dismissal, so it sees the dialog still attached and gets the value
    // even when no listener-side checks run.
    int n = getIntValue(mEdtNumber);
    if (mOnConfirmListener != null) {
      mOnConfirmListener.onConfirm(n);
    }
    dismissAllowingStateLoss();
  }

  /**
   * Integer.parseInt throws on empty, non-numeric or out-of-range text, and each of those yields
   * 0. For example, "" gives 0, "12a" gives 0, "99999999999" gives 0, and "-7" gives -7.
   */
  private int getIntValue(EditText editText) {
    int n = 0;
    try {
      n = Integer.parseInt(editText.getText().toString());
    } catch (Exception ignored) { }
    return n;
  }

  public interface OnConfirmListener {
    void onConfirm(int n);
  }
}
