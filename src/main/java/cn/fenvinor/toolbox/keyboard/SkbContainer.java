/*
 * A custom View that renders a SoftKeyboard taken from SkbPool and keeps one selected key. Key
 * events arrive through onSoftKeyDown and onSoftKeyUp rather than the view's own key handling.
 * D-pad keys move the selection around the row and column grid, OK or Enter presses the selected
 * key, and back goes straight to the listener. Taps press the key under the finger on release.
 * isShown hides Enter keys unless the done key is enabled, and this applies to drawing, moving and
 * tapping alike.
 */
package cn.fenvinor.toolbox.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a SoftKeyboard's keys, moves the selected key with the D-pad and reports key presses (a tap,
 * or OK on the selected key) and the back key to its SoftKeyBoardListener.
 */
public class SkbContainer extends View {
    private SoftKeyboard mKeyboard;
    private SoftKeyBoardListener mListener;
    /**
     * A key of mKeyboard or null; findPosition treats a key not found in any row, null included,
     * as row 0, column 0.
     */
    private SoftKey mSelectedKey;
    private boolean mNineNumKeyDone;
    private boolean mMoveSoftKey;
    private int mMoveDuration;
    private boolean mSelectSoftKeyFront;
    private final RectF mSelectPadding = new RectF();
    private final Paint mKeyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SkbContainer(Context context) {
        super(context);
        mKeyPaint.setColor(Color.rgb(0x50, 0x50, 0x50));
        mSelectPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(20 * context.getResources().getDisplayMetrics().density);
    }

    public void setSoftKeyBoardListener(SoftKeyBoardListener listener) {
        mListener = listener;
    }

    /**
     * Without it the done key (KEYCODE_ENTER) is left out.
     */
    public void setNineNumKeyDone(boolean show) {
        mNineNumKeyDone = show;
        invalidate();
    }

    public void setSkbLayout(int resId) {
        // Changing layouts clears the selection, since the old key is not part of the new
        // keyboard, and requestLayout lets onMeasure pick up the new size.
        mKeyboard = SkbPool.getInstance().getSoftKeyboard(getContext(), resId);
        mSelectedKey = null;
        requestLayout();
        invalidate();
    }

    public void setMoveSoftKey(boolean move) {
        mMoveSoftKey = move;
    }

    public void setMoveDuration(int duration) {
        mMoveDuration = duration;
    }

    /**
     * True draws the selection over the key, false under its label.
     */
    public void setSelectSoftKeyFront(boolean front) {
        mSelectSoftKeyFront = front;
        invalidate();
    }

    /**
     * How far the selection is drawn inside the key's edges.
     */
    public void setSoftKeySelectPadding(RectF padding) {
        mSelectPadding.set(padding);
        invalidate();
    }

    public void setDefaultSelectKey(int row, int column) {
        setKeySelected(mKeyboard == null ? null : mKeyboard.getKey(row, column));
    }

    /**
     * Null clears the selection.
     */
    public void setKeySelected(SoftKey key) {
        mSelectedKey = key;
        invalidate();
    }

    public SoftKey getSelectKey() {
        return mSelectedKey;
    }

    private boolean isShown(SoftKey key) {
        // Enter is the done key; while it is hidden it is not drawn, cannot be reached by the
        // D-pad and cannot be tapped.
        return key != null && (mNineNumKeyDone || key.getKeyCode() != KeyEvent.KEYCODE_ENTER);
    }

    public boolean onSoftKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return moveSelection(0, -1);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return moveSelection(0, 1);
            case KeyEvent.KEYCODE_DPAD_UP:
                return moveSelection(-1, 0);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return moveSelection(1, 0);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Consumed even with nothing selected, so OK never falls through to the activity
                // while the keyboard is up.
                if (mSelectedKey != null) pressKey(mSelectedKey);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (mListener != null) mListener.onBack(mSelectedKey);
                return true;
            default:
                return false;
        }
    }

    /**
     * Swallows the key-ups of exactly the keys onSoftKeyDown handles, so the activity does not
     * handle their up events either.
     */
    public boolean onSoftKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves to the nearest shown key in that direction, staying put at an edge.
     */
    private boolean moveSelection(int rowStep, int columnStep) {
        // Without a keyboard the key is left unhandled; otherwise it is always consumed, whether
        // the selection moved or not.
        if (mKeyboard == null) return false;
        int[] position = findPosition(mSelectedKey);
        int row = position[0] + rowStep;
        int column = position[1] + columnStep;
        while (row >= 0 && row < mKeyboard.getRowCount()) {
            int size = mKeyboard.getRow(row).size();
            // Vertical moves clamp the column into a shorter row: moving down from row 0, column 3
            // into a 2-key row lands on column 1. A negative column gives null here, and the next
            // check stops the walk.
            SoftKey key = mKeyboard.getKey(row, Math.min(column, size - 1));
            if (column < 0 || (columnStep != 0 && column >= size)) break;
            if (isShown(key)) {
                setKeySelected(key);
                return true;
            }
            // A hidden key is skipped by stepping again in the same direction, so moving down past
            // a hidden Enter lands on the key below it, if there is one.
            row += rowStep;
            column += columnStep;
        }
        return true;
    }

    private int[] findPosition(SoftKey key) {
        for (int r = 0; mKeyboard != null && r < mKeyboard.getRowCount(); r++) {
            int c = mKeyboard.getRow(r).indexOf(key);
            if (c >= 0) return new int[]{r, c};
        }
        return new int[]{0, 0};
    }

    /**
     * Dispatch goes by key code: KEYCODE_DEL deletes, KEYCODE_ENTER commits, and every other code,
     * including the default 0, counts as a text key.
     */
    private void pressKey(SoftKey key) {
        if (mListener == null) return;
        if (key.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            mListener.onDelete(key);
        } else if (key.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            mListener.onCommitText(key);
        } else {
            mListener.onNumClick(key);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release picks a key. Returning true for every event keeps ACTION_DOWN consumed,
        // which is what lets the view receive the later ACTION_UP at all.
        if (event.getAction() == MotionEvent.ACTION_UP && mKeyboard != null) {
            for (int r = 0; r < mKeyboard.getRowCount(); r++) {
                for (SoftKey key : mKeyboard.getRow(r)) {
                    if (isShown(key) && key.getRect().contains(event.getX(), event.getY())) {
                        setKeySelected(key);
                        pressKey(key);
                        return true;
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mKeyboard == null) {
            setMeasuredDimension(0, 0);
        } else {
            // The parent's constraints are ignored; the view is always exactly the size of the key
            // grid.
            setMeasuredDimension(mKeyboard.getWidth(), mKeyboard.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mKeyboard == null) return;
        for (int r = 0; r < mKeyboard.getRowCount(); r++) {
            for (SoftKey key : mKeyboard.getRow(r)) {
                if (!isShown(key)) continue;
                RectF rect = new RectF(key.getRect());
                // Leaves a gap between neighbouring keys, since each key rect touches the next.
                rect.inset(2, 2);
                canvas.drawRect(rect, mKeyPaint);
                if (key == mSelectedKey && !mSelectSoftKeyFront) drawSelection(canvas, key);
                Paint.FontMetrics fm = mTextPaint.getFontMetrics();
                // ascent is negative, so subtracting half the sum of ascent and descent lowers the
                // baseline enough to centre the glyphs vertically.
                canvas.drawText(key.getLabel(), rect.centerX(), rect.centerY() - (fm.ascent + fm.descent) / 2, mTextPaint);
                if (key == mSelectedKey && mSelectSoftKeyFront) drawSelection(canvas, key);
            }
        }
    }

    private void drawSelection(Canvas canvas, SoftKey key) {
        RectF rect = new RectF(key.getRect());
        // Padding is capped at an eighth of the key per side: a 64 px key with 20 px of left
        // padding is inset by 8.
        rect.left += Math.min(mSelectPadding.left, rect.width() / 8);
        rect.top += Math.min(mSelectPadding.top, rect.height() / 8);
        rect.right -= Math.min(mSelectPadding.right, rect.width() / 8);
        rect.bottom -= Math.min(mSelectPadding.bottom, rect.height() / 8);
        Paint paint = mSelectPaint;
        // In front of the label the selection is a 4 px outline so the label stays readable;
        // behind it, the selection is a filled rectangle.
        if (mSelectSoftKeyFront) {
            paint = new Paint(mSelectPaint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
        }
        canvas.drawRect(rect, paint);
    }
}
