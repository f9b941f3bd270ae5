package cn.fenvinor.toolbox.keyboard;

import android.graphics.RectF;

/**
 * One key of a SoftKeyboard: its KeyEvent code, its label and where it is drawn.
 */
public class SoftKey {
    private int mKeyCode;
    private String mLabel;
    private final RectF mRect = new RectF();

    public int getKeyCode() {
        return mKeyCode;
    }

    public void setKeyCode(int keyCode) {
        mKeyCode = keyCode;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public RectF getRect() {
        return mRect;
    }
}
