/*
 * Eagerly created singleton that builds a new SoftKeyboard from an XML resource via
 * XmlKeyboardLoader on each request.
 */
package cn.fenvinor.toolbox.keyboard;

import android.content.Context;

/**
 * 数据池，为动态获取键盘模型数据准备。
 */
public class SkbPool {
    private static final String TAG = "SkbPool";
    private static SkbPool sInstance = new SkbPool();

    private SkbPool() {
    }

    public final static SkbPool getInstance() {
        return sInstance;
    }

    /**
     * Returns null without loading when context is null; nothing is cached between calls.
     */
    public SoftKeyboard getSoftKeyboard(Context context, int skbXmlResId) {
        SoftKeyboard keyboard = null;
        if (context != null) {
            keyboard = new XmlKeyboardLoader(context).loadKeyboard(skbXmlResId);
        }
        return keyboard;
    }
}
