/*
 * Reads and writes strings in the rcp_data preferences, the same file GuideActivity writes.
 * getInstance builds a new wrapper on each call, and save writes asynchronously through apply.
 */
package com.norvario.tcm.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置 rcp_data 的读写
 */
public class SPUtil {
    private final SharedPreferences preferences;

    private SPUtil(Context context) {
        preferences = context.getSharedPreferences("rcp_data", Context.MODE_PRIVATE);
    }

    public static SPUtil getInstance(Context context) {
        return new SPUtil(context);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
