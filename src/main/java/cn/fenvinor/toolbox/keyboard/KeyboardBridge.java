/*
 * Builds a focusable SkbContainer from a layout resource id and forwards key-down and key-up
 * events to it, returning false once it has been removed. A focus listener keeps the selection in
 * step with focus: when focus leaves, it stores the selected key and clears the selection. When
 * focus returns, it reselects the stored key, or calls setDefaultSelectKey(0, 0) if none is
 * stored. setShowNineNumDoneKey must be called before initKeyboard, since the flag is only handed
 * to the container there.
 */
package cn.fenvinor.toolbox.keyboard;

import android.content.Context;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.fenvinor.toolbox.R;

public class KeyboardBridge {

    private static final String TAG = "KeyboardBridge";
    public SkbContainer skbContainer;
    private boolean mShowNineNumDoneKey = false;
    private Context mContext;
    /**
     * Key saved when focus is lost; each initKeyboard resets it to null through
     * setSkbContainerMove.
     */
    private SoftKey mOldSoftKey;

    public void setShowNineNumDoneKey(boolean show) {
        mShowNineNumDoneKey = show;
    }

    public void initKeyboard(Context context, int resId) {
        mContext = context;
        skbContainer = new SkbContainer(context);
        skbContainer.setNineNumKeyDone(mShowNineNumDoneKey);
        skbContainer.setSkbLayout(resId);
        skbContainer.setFocusable(true);
        skbContainer.setFocusableInTouchMode(true);
        skbContainer.requestFocus();
        setSkbContainerMove();
        // Runs after setSkbContainerMove, so this true value overrides the false set there.
        skbContainer.setSelectSoftKeyFront(true);
        skbContainer.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (mOldSoftKey != null) {
                    skbContainer.setKeySelected(mOldSoftKey);
                } else {
                    skbContainer.setDefaultSelectKey(0, 0);
                }
            } else {
                mOldSoftKey = skbContainer.getSelectKey();
                skbContainer.setKeySelected(null);
            }
        });
    }

    /**
     * Detaches the container from the given parent and hides the parent; afterwards both key
     * methods return false and a second call does nothing.
     */
    public void removeKeyboardFromSuperView(ViewGroup view) {
        if (skbContainer != null) {
            view.removeView(skbContainer);
            view.setVisibility(View.INVISIBLE);
            skbContainer = null;
        }
    }

    public boolean onBridgeKeyDown(int keyCode, KeyEvent event) {
        return skbContainer != null && skbContainer.onSoftKeyDown(keyCode, event);
    }

    public boolean onBridgeKeyUp(int keyCode, KeyEvent event) {
        return skbContainer != null && skbContainer.onSoftKeyUp(keyCode, event);
    }

    private void setSkbContainerMove() {
        mOldSoftKey = null;
        skbContainer.setMoveSoftKey(false);
        RectF rect = new RectF((int) mContext.getResources().getDimension(R.dimen.w_25),
                (int) mContext.getResources().getDimension(R.dimen.h_25),
                (int) mContext.getResources().getDimension(R.dimen.w_25),
                (int) mContext.getResources().getDimension(R.dimen.h_25));
        skbContainer.setSoftKeySelectPadding(rect);
        skbContainer.setMoveDuration(200);
        skbContainer.setSelectSoftKeyFront(false);
    }
}
