/*
 * Finds the app's distribution channel by scanning its own installed APK as a zip. It looks for an
 * entry whose name contains the channel prefix and keeps the rest of that name. The result is
 * cached in the static channel field, and a missing entry or read failure yields UNKNOWN_CHANNEL.
 */
package com.seldalor.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtils {
    public static final String UNKNOWN_CHANNEL = "evdelix_default";
    private static final String CACHE_CHANNEL = "cache_channel";
    private static final String CHANNEL_START_FLAG = "META-INF/evdelix_channel_";
    /**
     * Public and static: once non-empty, getChannal returns it without opening the APK.
     */
    public static String channel;

    public static String getChannal(Context context) {
        // UNKNOWN_CHANNEL is non-empty, so even the fallback is cached and the APK is not scanned
        // again.
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        // Stays empty when no entry matches or the zip cannot be read, which later becomes
        // UNKNOWN_CHANNEL.
        String ret = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                // The first entry whose name contains the prefix is used, and the channel is the
                // rest of the name: "META-INF/evdelix_channel_abc" gives "abc".
                if (entryName.contains(CHANNEL_START_FLAG)) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the zip is released whether the scan matches, finds nothing or
            // throws.
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // replace removes every occurrence of the prefix, and the match used contains rather than
        // a leading position. For example, "x/META-INF/evdelix_channel_abc" gives "x/abc".
        channel = ret.replace(CHANNEL_START_FLAG, "");
        // replace never returns null, so only an empty result falls back. For example, an entry
        // named exactly the prefix gives "".
        if (channel == null || channel.length() <= 0) {
            channel = UNKNOWN_CHANNEL;
        }
        return channel;
    }

    private static String getChannelCache(Context context) {
        // Reads the value stored under the "cache_channel" key.
        String cache = PreferenceUtil.getString(context, CACHE_CHANNEL);
        LogUtil.d("读取网盟标识 = " + cache);
        return cache;
    }

}
