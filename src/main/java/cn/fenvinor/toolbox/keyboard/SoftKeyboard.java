/*
 * Holds rows of SoftKeys in a uniform grid. Each added row is placed directly below the previous
 * one and each key gets a fixed-size cell, so the keyboard's size follows from the widest row and
 * the row count.
 */
package cn.fenvinor.toolbox.keyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of keys of one size (px), laid out left to right and top to bottom.
 */
public class SoftKeyboard {
    private final List<List<SoftKey>> mRows = new ArrayList<>();
    private final int mKeyWidth;
    private final int mKeyHeight;

    public SoftKeyboard(int keyWidth, int keyHeight) {
        mKeyWidth = keyWidth;
        mKeyHeight = keyHeight;
    }

    public void addRow(List<SoftKey> row) {
        // Writes positions into the keys passed in. Example with 64x48 cells: the second key of
        // the third row gets (64, 96, 128, 144).
        int top = mRows.size() * mKeyHeight;
        for (int i = 0; i < row.size(); i++) {
            row.get(i).getRect().set(i * mKeyWidth, top, (i + 1) * mKeyWidth, top + mKeyHeight);
        }
        mRows.add(row);
    }

    public int getRowCount() {
        return mRows.size();
    }

    public List<SoftKey> getRow(int row) {
        return mRows.get(row);
    }

    /**
     * Null outside the keyboard.
     */
    public SoftKey getKey(int row, int column) {
        if (row < 0 || row >= mRows.size()) return null;
        List<SoftKey> keys = mRows.get(row);
        return column >= 0 && column < keys.size() ? keys.get(column) : null;
    }

    public int getWidth() {
        int columns = 0;
        // Shorter rows leave empty space on the right.
        for (List<SoftKey> row : mRows) columns = Math.max(columns, row.size());
        return columns * mKeyWidth;
    }

    public int getHeight() {
        return mRows.size() * mKeyHeight;
    }
}
