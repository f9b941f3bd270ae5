package cn.fenvinor.toolbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field typed on the app's own on-screen keyboard: the system keyboard stays hidden and a tap
 * goes to the custom click listener, with this field as the view.
 */
public class FocusIndexEditText extends EditText {

    public FocusIndexEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    public void setCustomClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public String getTextString() {
        return getText().toString();
    }
}
