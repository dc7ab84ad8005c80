/*
 * Reads strings from the app's private "seldalor_sdk" preferences file.
 */
package com.seldalor.sdk.utils;

import android.content.Context;

public class PreferenceUtil {
    private static final String PREFERENCE_NAME = "seldalor_sdk";

    /**
     * @return the stored value, "" when unset
     */
    public static String getString(Context context, String key) {
        // An unset key and a stored empty string give the same result.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
