package cn.fenvinor.toolbox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
 * A borderless dialog with one text field that is pre-filled from the arguments, optionally given
 * a custom input type, and focused with the keyboard shown. Confirm is ignored while the field is
 * empty. Otherwise the raw text goes to the listener and the dialog closes. State flows only
 * through the arguments Bundle and the listener field set by the caller.
 */
public class TextInputDialog extends DialogFragment implements View.OnClickListener {
  private static final String TAG = "TextInputDialog";
  private EditText mEditText;
  private TextInputDialog.OnConfirmListener mOnConfirmListener;


  /**
   * An input type of 0 is the marker for "keep whatever input type the layout declares".
   */
  public static TextInputDialog newInstance(String value) {
    return newInstance(value, 0);
  }

  public static TextInputDialog newInstance(String value, int inputType) {
    TextInputDialog textInputDialog = new TextInputDialog();
    Bundle args = new Bundle();
    args.putString("value", value);
    // The input type goes into the arguments with the value, so both are restored if the fragment
    // is re-created.
    args.putInt("inputType", inputType);
    textInputDialog.setArguments(args);
    return textInputDialog;
  }


  public void setOnConfirmListener(TextInputDialog.OnConfirmListener onConfirmListener) {
    this.mOnConfirmListener = onConfirmListener;
  }


  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Dialog dialog = getDialog();
    // This is requested before the fragment sets the dialog's content, which happens only after
    // onCreateView returns.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    final Window window = dialog.getWindow();
    if (window != null) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
      Log.d(TAG, "onCreateDialog: >>>");
    }
    return inflater.inflate(R.layout.dialog_text_input, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The layout reuses the id edt_number for its text field.
    mEditText = view.findViewById(R.id.edt_number);
    View btnConfirm = view.findViewById(R.id.btn_confirm);
    btnConfirm.setOnClickListener(this);
    Bundle arguments = getArguments();
    if (arguments != null) {
      String value = arguments.getString("value");
      int inputType = arguments.getInt("inputType");
      // Only a nonzero type overrides the layout, so newInstance(value) leaves the XML input type
      // in place.
      if (inputType != 0) {
        mEditText.setInputType(inputType);
      }
      mEditText.setText(value);
      // Moving the cursor to the end of the restored text lets the user keep typing after it.
      mEditText.setSelection(mEditText.getText().length());
    }
    showInputMethod(mEditText);
  }

  private void showInputMethod(EditText editText) {
    editText.requestFocus();
    InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputManager != null) {
      // SHOW_FORCED opens the keyboard even though focus came from code rather than a touch.
      inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
  }

  @Override
  public void onClick(View v) {
    // An empty field is ignored: there is no callback and no dismissal, so the dialog stays open
    // until text is entered. Whitespace-only text is not empty and passes through.
    if(TextUtils.isEmpty(mEditText.getText().toString())){
      return;
    }
    if (mOnConfirmListener != null) {
      mOnConfirmListener.onConfirm(mEditText.getText().toString());
    }
    dismissAllowingStateLoss();
  }

  private int getIntValue(EditText editText) {
    int n = 0;
    try {
      n = Integer.parseInt(editText.getText().toString());
    } catch (Exception ignored) {
    }
    return n;
  }

  public interface OnConfirmListener {
    void onConfirm(String value);
  }
}
