/*
 * Singleton that captures the application context, device model, brand, Android release and
 * ANDROID_ID on its first init; until then every getter returns null.
 */
package com.seldalor.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Keeps the application context and the device's fields, read once on the first init.
 */
public class DeviceUtil {
    private static final DeviceUtil instance = new DeviceUtil();

    private Context context;
    private String model;
    private String brand;
    private String osVersion;
    private String deviceId;

    public static DeviceUtil getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Later calls return here even when given a different context, so the first values stay.
        if (this.context != null) {
            return;
        }
        // The application context is kept rather than the passed one, so an Activity passed in is
        // not held.
        this.context = context.getApplicationContext();
        model = Build.MODEL;
        brand = Build.BRAND;
        osVersion = Build.VERSION.RELEASE;
        deviceId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public Context getContext() {
        return context;
    }

    public String getModel() {
        return model;
    }

    public String getBrand() {
        return brand;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
