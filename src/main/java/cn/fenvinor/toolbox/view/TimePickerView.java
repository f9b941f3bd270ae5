/*
 * A vertical layout built in code: a row with hour (0–23) and minute (0–59) NumberPickers
 * separated by a colon, above a confirm button. setTime splits a seconds-of-day value across the
 * two pickers and getTime rebuilds it. The button only forwards to the listener given to
 * setOnConfirmListener.
 */
package cn.fenvinor.toolbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.fenvinor.toolbox.R;

/**
 * Hours and minutes, set and read as seconds of the day; its OK button calls the confirm listener.
 */
public class TimePickerView extends LinearLayout {
    private final NumberPicker mHourPicker;
    private final NumberPicker mMinutePicker;
    /**
     * Null until set. Confirm clicks made before then do nothing.
     */
    private OnConfirmListener mOnConfirmListener;

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout pickers = new LinearLayout(context);
        pickers.setGravity(Gravity.CENTER_VERTICAL);
        mHourPicker = newPicker(context, 23);
        mMinutePicker = newPicker(context, 59);
        TextView colon = new TextView(context);
        colon.setText(":");
        pickers.addView(mHourPicker);
        pickers.addView(colon);
        pickers.addView(mMinutePicker);
        addView(pickers);
        Button confirm = new Button(context);
        confirm.setText(R.string.confirm);
        confirm.setOnClickListener(v -> {
            if (mOnConfirmListener != null) mOnConfirmListener.onConfirm();
        });
        addView(confirm);
    }

    private static NumberPicker newPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        // Zero-padded for display, so 5 shows as "05". The picker's value stays an int.
        picker.setFormatter(value -> String.format("%02d", value));
        return picker;
    }

    public void setTime(int secondsOfDay) {
        // Worked example: 45296 s gives 45296/3600 = 12 hours, and 45296/60 = 754, 754 % 60 = 34
        // minutes, so 12:34; the leftover 56 seconds are dropped. The % 24 folds a day or more
        // back, so 90000 gives hour 25 % 24 = 1.
        mHourPicker.setValue(secondsOfDay / 3600 % 24);
        mMinutePicker.setValue(secondsOfDay / 60 % 60);
    }

    public int getTime() {
        // The result is always a whole minute. 12:34 gives 12*3600 + 34*60 = 45240, so calling
        // setTime(45296) and then getTime() returns 45240.
        return mHourPicker.getValue() * 3600 + mMinutePicker.getValue() * 60;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        mOnConfirmListener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
