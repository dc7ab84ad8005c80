package com.evdelix.net_retry.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {

    /**
     * Posts the runnable to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
