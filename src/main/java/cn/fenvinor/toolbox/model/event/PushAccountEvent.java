/*
 * Immutable pair of an account push state, one of the OPEN or CLOSE constants, and a date string,
 * both fixed by the constructor.
 */
package cn.fenvinor.toolbox.model.event;

public class PushAccountEvent {
    public static final int OPEN = 1;
    public static final int CLOSE = 2;

    private int mState;
    private String mDate;

    public PushAccountEvent(int state, String date) {
        mState = state;
        mDate = date;
    }

    public String getDate() {
        return mDate;
    }

    public int getState() {
        return mState;
    }
}
