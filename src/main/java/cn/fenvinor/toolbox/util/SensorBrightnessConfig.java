/*
 * Keeps a minimum and maximum brightness pair in memory and persists it in a private
 * SharedPreferences file. Callers load, read or change the values through the accessors, then
 * save. Load and save use the same file name and keys, so saved values are read back on the next
 * load.
 */
package cn.fenvinor.toolbox.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Both brightness fields stay 0 until loadBrightnessConfig loads them.
 */
public class SensorBrightnessConfig {
    private final Context mContext;


    /** 最小亮度 */
    private int mMinBrightness;
    /** 最大亮度 */
    private int mMaxBrightness;

    private final static String PREFS_NAME = "SensorBrightnessConfig";

    public SensorBrightnessConfig(Context context) {
        mContext = context;
    }

    /** 获取亮度数据 */
    public void loadBrightnessConfig() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Missing keys fall back to defaults, so a fresh install loads a range of 140 to 255.
        mMaxBrightness = sp.getInt("maxBrightness", 255);
        mMinBrightness = sp.getInt("minBrightness", 140);
    }

    /** 保存亮度数据 */
    public void saveBrightnessConfig() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("maxBrightness", mMaxBrightness);
        editor.putInt("minBrightness", mMinBrightness);
        // apply() writes asynchronously, so this returns before the values reach disk.
        editor.apply();
    }


    public int getMaxBrightness() {
        return mMaxBrightness;
    }

    public void setMaxBrightness(int maxBrightness) {
        this.mMaxBrightness = maxBrightness;
    }

    public int getMinBrightness() {
        return mMinBrightness;
    }

    public void setMinBrightness(int minBrightness) {
        this.mMinBrightness = minBrightness;
    }
}
