/*
 * Hosts an in-app keyboard for one field at a time. showKeyboardOnPosition drops any previous
 * keyboard, builds a KeyboardBridge from mKeyboardXml and wires its keys to edit the field. It
 * then adds the bridge's view into mKeyboardBg and positions mKeyboardBg next to the field's row.
 * While a bridge exists, the activity's key events go to it first, so D-pad and OK drive the
 * keyboard; done or back tears it down and gives focus back to the row. The three protected fields
 * must be set before the first call.
 */
package cn.fenvinor.toolbox;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.fenvinor.toolbox.keyboard.KeyboardBridge;
import cn.fenvinor.toolbox.keyboard.SoftKey;
import cn.fenvinor.toolbox.keyboard.SoftKeyBoardListener;
import cn.fenvinor.toolbox.util.EditTextUtils;

/**
 * A screen whose fields are typed on the app's on-screen keyboard: the subclass sets mKeyboardBg
 * (where the keyboard shows), mRelativeLayout (the screen it is placed over) and mKeyboardXml (the
 * keyboard's XML), then calls showKeyboardOnPosition for a field.
 */
public class BaseActivity extends AppCompatActivity {
    protected ViewGroup mKeyboardBg;
    protected RelativeLayout mRelativeLayout;
    protected int mKeyboardXml;
    /**
     * Non-null only while a keyboard is showing; onKeyDown and onKeyUp use this to decide whether
     * the keyboard gets key events.
     */
    private KeyboardBridge mKeyboardBridge;

    /**
     * Shows the keyboard beside the row; its keys type into the field until done or back hides it.
     */
    protected void showKeyboardOnPosition(View row, EditText edit) {
        // Removes a keyboard left from an earlier field so only one container sits in mKeyboardBg.
        hideKeyboard();
        mKeyboardBridge = new KeyboardBridge();
        mKeyboardBridge.setShowNineNumDoneKey(true);
        mKeyboardBridge.initKeyboard(this, mKeyboardXml);
        mKeyboardBridge.skbContainer.setSoftKeyBoardListener(new SoftKeyBoardListener() {
            @Override
            public void onNumClick(SoftKey softKey) {
                EditTextUtils.insertText(edit, softKey.getLabel());
            }

            @Override
            public void onDelete(SoftKey softKey) {
                EditTextUtils.deleteText(edit);
            }

            @Override
            public void onCommitText(SoftKey softKey) {
                hideKeyboard();
                row.requestFocus();
            }

            @Override
            public void onBack(SoftKey softKey) {
                hideKeyboard();
                row.requestFocus();
            }
        });
        edit.setCursorVisible(true);
        mKeyboardBg.addView(mKeyboardBridge.skbContainer);
        mKeyboardBg.setVisibility(View.VISIBLE);
        // Runs after the container is added, so the measure in placeBeside includes the keyboard's
        // size.
        placeBeside(row);
        mKeyboardBridge.skbContainer.requestFocus();
    }

    /**
     * Just below the row, or above it where the screen has no room below.
     */
    private void placeBeside(View row) {
        int[] rowPos = new int[2];
        int[] rootPos = new int[2];
        row.getLocationInWindow(rowPos);
        mRelativeLayout.getLocationInWindow(rootPos);
        mKeyboardBg.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = mKeyboardBg.getMeasuredHeight();
        // Top of the keyboard in mRelativeLayout's coordinates, first set to the row's bottom
        // edge. Example: a row at y 500 in the window, the root at 100 and a row height of 60 give
        // 460. With a keyboard height of 300 and a root height of 700, 760 overflows, so top
        // becomes max(0, 400 - 300) = 100, placing the keyboard above the row.
        int top = rowPos[1] - rootPos[1] + row.getHeight();
        if (top + height > mRelativeLayout.getHeight()) {
            top = Math.max(0, rowPos[1] - rootPos[1] - height);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = top;
        mKeyboardBg.setLayoutParams(params);
    }

    /**
     * Does nothing when no keyboard is up; clearing the field hands key events back to the
     * activity.
     */
    private void hideKeyboard() {
        if (mKeyboardBridge != null) {
            mKeyboardBridge.removeKeyboardFromSuperView(mKeyboardBg);
            mKeyboardBridge = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The bridge gets the key first; only keys it leaves unhandled reach the normal activity
        // handling.
        if (mKeyboardBridge != null && mKeyboardBridge.onBridgeKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mKeyboardBridge != null && mKeyboardBridge.onBridgeKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
