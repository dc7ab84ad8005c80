/*
 * Loads the SDK configuration asset and parses it into a JSONObject. Lines are joined without
 * separators before parsing. Any failure is logged and turned into a null return, so callers must
 * check for null.
 */
package com.seldalor.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {获取SDK配置文件}
 */
public class ConfigUtils {
    private static final String CONFIG_FILE_NAME = "sdk_config.json";
    /**
     * File.separator is "/" on Android, which matches the path form AssetManager.open expects.
     */
    private static final String EVDELIX_JSON_CONFIG_PATH = "evdelix_chameleon" + File.separator + CONFIG_FILE_NAME;

    /**
     * @Description 读取json配置文件
     */
    public static JSONObject getConfigJson(Context context) {
        // Reads evdelix_chameleon/sdk_config.json from the app's assets.
        try (InputStream is = context.getAssets().open(EVDELIX_JSON_CONFIG_PATH)) {
            Log.d("", "JSON_CONFIG_PATH: " + EVDELIX_JSON_CONFIG_PATH);
            // Decodes explicitly as UTF-8 rather than the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators. JSON allows no raw line breaks inside strings,
                // so only whitespace between tokens is lost.
                builder.append(line);
            }
            Log.d("", "json from StringBuilder, json string: " + builder.toString());
            // Throws JSONException when the text is not an object, for example an empty file or a
            // top-level array.
            return new JSONObject(builder.toString());
        } catch (JSONException e) {
            Log.e("", "getConfigJson, JSONException. error=" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("", "getConfigJson, IOException. error=" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("", "getConfigJson, Exception. error=" + e.getMessage());
            e.printStackTrace();
        }
        // Reached after any caught exception: a missing asset and malformed JSON both return null.
        return null;
    }
}
