/*
 * A Resources subclass for a plugin package, built over the AssetManager passed in while keeping
 * the host's Resources alongside it. On API 29 and above, construction uses reflection on hidden
 * AssetManager methods to copy the host's APK paths into that AssetManager, plus one fixed library
 * path. Identifier lookups try the requested package first and, when that yields 0, retry under
 * the plugin package name.
 */
package com.seldalor.sdk.dynamic.internal;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class DLPluginResources extends Resources {
    /**
     * Host Resources; only its AssetManager is read, to learn which APK paths to copy.
     */
    private Resources realResources;

    /**
     * Package name used as the fallback defPackage in getIdentifier.
     */
    private String pluginPackage;

    public DLPluginResources(Resources resources, AssetManager assets, DisplayMetrics metrics, Configuration config, String pluginPackageName) {
        super(assets, metrics, config);
        this.pluginPackage = pluginPackageName;
        this.realResources = resources;
        // Must follow super(...) and the field assignments: addAssetPath reads realResources and
        // uses getAssets(), which returns the AssetManager given to super.
        addAssetPath();
    }

    /**
     * On API 29+, adds the host's APK paths (and the Trichrome library) to the plugin's AssetManager.
     */
    private void addAssetPath() {
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            Log.e("yangyangyang", "DLPluginResources1111");
            try {
                Method getApkPaths = AssetManager.class.getDeclaredMethod(
                        "getApkPaths");
                getApkPaths.setAccessible(true);
                String[] hostApkPaths = (String[]) getApkPaths.invoke(realResources.getAssets());
                String[] pluginApkPaths = (String[]) getApkPaths.invoke(getAssets());
                // The list is built once before the loop and never updated, so it reflects only
                // the paths present beforehand. For example, host [a, b] and plugin [b, p] leads
                // to only a being added.
                List<String> pluginApkPathList = Arrays.asList(pluginApkPaths);
                for (String hostApkPath : hostApkPaths) {
                    if (!pluginApkPathList.contains(hostApkPath)) {
                        Method addAssetPath = AssetManager.class.getDeclaredMethod(
                                "addAssetPath", String.class);
                        addAssetPath.setAccessible(true);
                        addAssetPath.invoke(getAssets(), hostApkPath);
                    }
                }
                Method addAssetPath = AssetManager.class.getDeclaredMethod(
                        "addAssetPath", String.class);
                addAssetPath.setAccessible(true);
                // This path is added without the presence check used for the host paths.
                addAssetPath.invoke(getAssets(), "/system/product/app/TrichromeLibrary/TrichromeLibrary.apk");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("yangyangyang", "DLPluginResources2222");
            }
        }

    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        Log.e("yangyangyang", "getIdentifier==>" + name);
        int id = super.getIdentifier(name, defType, defPackage);
        // fall back to the plugin's own package
        if (id == 0) {
            // super.getIdentifier returns 0 when nothing matches. For example, ("icon",
            // "drawable", "host.pkg") returning 0 is retried under pluginPackage.
            id = super.getIdentifier(name, defType, pluginPackage);
        }
        return id;
    }
}
