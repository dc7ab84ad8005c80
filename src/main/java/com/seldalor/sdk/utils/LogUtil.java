/*
 * Writes debug messages to logcat under the fixed tag "SeldalorSdk".
 */
package com.seldalor.sdk.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "SeldalorSdk";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
