/*
 * Thin wrappers over android.util.Log that accept any object and turn null into the text null
 * through String.valueOf.
 */
package com.quadaro.cpm.base;

import android.util.Log;

/**
 * 日志输出
 */
public class CLog {

    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
