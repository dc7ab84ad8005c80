/*
 * Builds the blocks of an SDK request body, each as a fresh map: a timestamp, channel and
 * platform, device fields from DeviceUtil, game fields from the config and package, and the
 * player's role. The role and its login time are static state, set by setRole and read by getRole.
 * getV2Sign turns a parameter map into an MD5 sign over the sorted key=value pairs. It reads
 * app_key through the context DeviceUtil keeps, which is null before DeviceUtil.init. All times
 * are whole seconds since the epoch.
 */
package com.seldalor.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The blocks of an SDK request's body, each a plain map, and its sign.
 */
public class ServiceInfo {
    private static Map<String, Object> role = new HashMap<String, Object>();
    private static long loginTime;

    /**
     * Hands in the role of the logged-in player; its time is the login time.
     */
    public static void setRole(Map<String, Object> roleInfo) {
        // Copied, so later changes to the caller's map do not reach the stored role.
        role = new HashMap<String, Object>(roleInfo);
        // Each setRole call resets the login time.
        loginTime = now();
    }

    public static Map<String, Object> getOthers() {
        Map<String, Object> others = new HashMap<String, Object>();
        others.put("time", now());
        return others;
    }

    public static Map<String, Object> getChannelPlatForm(Context context) {
        Map<String, Object> channelPlatform = new HashMap<String, Object>();
        channelPlatform.put("channel", ChannelUtils.getChannal(context));
        channelPlatform.put("platform", "android");
        return channelPlatform;
    }

    public static Map<String, Object> getDeviceInfo() {
        DeviceUtil device = DeviceUtil.getInstance();
        Map<String, Object> deviceInfo = new HashMap<String, Object>();
        deviceInfo.put("model", device.getModel());
        deviceInfo.put("brand", device.getBrand());
        deviceInfo.put("os_version", device.getOsVersion());
        deviceInfo.put("device_id", device.getDeviceId());
        return deviceInfo;
    }

    public static Map<String, Object> getGameInfo(Context context) {
        Map<String, Object> gameInfo = new HashMap<String, Object>();
        JSONObject config = ConfigUtils.getConfigJson(context);
        if (config != null) {
            // opt gives null for a missing game_id and the key is still put; with no config the
            // key is absent.
            gameInfo.put("game_id", config.opt("game_id"));
        }
        gameInfo.put("package_name", context.getPackageName());
        try {
            gameInfo.put("version_name", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure version_name is left out and the other keys are still returned.
            e.printStackTrace();
        }
        return gameInfo;
    }

    public static Map<String, Object> getRole(boolean afterLoginTime) {
        // A copy, so callers can add keys without changing the stored role.
        Map<String, Object> roleInfo = new HashMap<String, Object>(role);
        if (afterLoginTime) {
            roleInfo.put("login_time", loginTime);
        }
        return roleInfo;
    }

    /**
     * Lowercase hex MD5 of "k1=v1&k2=v2&...&key=APP_KEY", the pairs in key order, APP_KEY being
     * the app_key of the SDK config.
     */
    public static String getV2Sign(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        // TreeMap orders keys by String order, with uppercase before lowercase. Values are
        // appended through String.valueOf, so null becomes "null". For example, {b=2, a=1} with
        // app_key K hashes "a=1&b=2&key=K".
        for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(params).entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        JSONObject config = ConfigUtils.getConfigJson(DeviceUtil.getInstance().getContext());
        builder.append("key=").append(config == null ? "" : config.optString("app_key"));
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(builder.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte prints its unsigned value, e.g. -1 as "ff" and 10 as "0a", so the
                // result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest every Java platform must support.
            throw new RuntimeException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
