/*
 * Walks the XML resource with a pull parser. The keyboard tag creates the SoftKeyboard with its
 * key size, each row tag starts a list and key tags fill it. The end of a row hands the list to
 * SoftKeyboard.addRow, which lays it out.
 */
package cn.fenvinor.toolbox.keyboard;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a keyboard XML resource (res/xml: keyboard, row, key) into a SoftKeyboard.
 */
public class XmlKeyboardLoader {
    private final Context mContext;

    public XmlKeyboardLoader(Context context) {
        mContext = context;
    }

    /**
     * Null when the resource cannot be read.
     */
    public SoftKeyboard loadKeyboard(int resId) {
        SoftKeyboard keyboard = null;
        List<SoftKey> row = null;
        try (XmlResourceParser parser = mContext.getResources().getXml(resId)) {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "keyboard":
                            // Sizes are given in dp, 64 by 48 when missing, and converted to
                            // pixels.
                            keyboard = new SoftKeyboard(dp(parser.getAttributeIntValue(null, "keyWidth", 64)),
                                    dp(parser.getAttributeIntValue(null, "keyHeight", 48)));
                            break;
                        case "row":
                            row = new ArrayList<>();
                            break;
                        case "key":
                            SoftKey key = new SoftKey();
                            key.setKeyCode(parser.getAttributeIntValue(null, "code", 0));
                            key.setLabel(parser.getAttributeValue(null, "label"));
                            // Keys outside a row element are dropped.
                            if (row != null) row.add(key);
                            break;
                    }
                } else if (type == XmlPullParser.END_TAG && "row".equals(parser.getName()) && keyboard != null) {
                    keyboard.addRow(row);
                    row = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return keyboard;
    }

    /**
     * Truncates toward zero: 48 dp at density 1.5 is 72 px, while at 1.33 it is 63.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }
}
