/*
 * Builds JSON request bodies for the SDK's HTTP calls and hands them to HttpUtil. post can wrap
 * the caller's map with appendParams, which nests it under "verify" and adds ServiceInfo blocks.
 * toSign then adds a "sign" computed over JSON-string copies of those entries. The final map is
 * serialized with Gson and posted, while download only passes a File to HttpUtil. getInstance
 * lazily creates and caches a shared instance, and construction also initializes DeviceUtil.
 */
package com.seldalor.sdk.utils;

import android.content.Context;

import com.seldalor.sdk.callback.UnionCallback;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class BHttpUtil {

    /**
     * Shared Gson used both for request bodies and for serializing entries before signing.
     */
    private Gson mGson = new Gson();

    private Context context;

    private static BHttpUtil instance = null;

    public BHttpUtil(Context context) {
        // The application context is kept, so the cached instance does not hold the caller's
        // context.
        this.context = context.getApplicationContext();
        DeviceUtil.getInstance().init(context);
    }

    public static BHttpUtil getInstance(Context context) {
        // The first caller's context creates the instance; contexts from later calls are ignored.
        if (instance == null) {
            instance = new BHttpUtil(context);
        }
        return instance;
    }

    /**
     *
     * @param path：请求地址
     * @param json：请求数据
     * @param needToAppendSignRole：是否需要拼接参数
     */
    public void post(String path, Map<String, Object> json, boolean needToAppendSignRole, boolean needToApi, boolean isSign, boolean afterLoginTime, final UnionCallback callback) {
        LogUtil.d("===>" + path);
        if (needToAppendSignRole) {
            // needToApi maps to appendParams' api flag and isSign to needSign. This overload
            // always passes false for the sorted-array handling.
            json = appendParams(json, needToApi, isSign, afterLoginTime);
        }
        String param = mGson.toJson(json);
        HttpUtil.post(path, param, callback);
    }
    /**
     * 下载文件
     */
    public void download(String path, String fileFullPath, UnionCallback callback) {
        HttpUtil.download(path, new File(fileFullPath), callback);
    }
    public Map appendParams(Map<String, Object> json, boolean api, boolean needSign, boolean needToAppendSortedArrayInfo, boolean afterLoginTime) {
        // TreeMap orders keys alphabetically, so the body lists channel_platform, device, game,
        // other, role, sign, verify.
        Map<String, Object> object = new TreeMap<String, Object>();
        // A null json omits the "verify" key instead of storing null.
        if (json != null) {
            object.put("verify", json);
        }
        object.put("other", ServiceInfo.getOthers());
        object.put("channel_platform", ServiceInfo.getChannelPlatForm(context));
        object.put("device", ServiceInfo.getDeviceInfo());
        object.put("game", ServiceInfo.getGameInfo(context));
        if (api) {
            object.put("role", ServiceInfo.getRole(afterLoginTime));
        }
        if (needSign) {
            // toSign adds "sign" to this same map and returns it.
            object = toSign(object, needToAppendSortedArrayInfo);
        }
        return object;
    }
    private Map<String, Object> toSign(Map<String, Object> object, boolean needToAppendSortedArrayInfo) {

        // Signing input is a separate sorted map of key to JSON string, so "sign" itself is never
        // part of what is signed.
        Map<String, Object> signingParams = new TreeMap<String, Object>();
        Set<Map.Entry<String, Object>> entries = object.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if (needToAppendSortedArrayInfo) {
                LogUtil.d("signArray true");
                // With the flag on, only a HashMap stored under "verify" is serialized by
                // org.json's JSONObject. Every other entry, and every entry when the flag is off,
                // goes through Gson.
                if (entry.getValue() instanceof HashMap && entry.getKey().equals("verify")) {
                    signingParams.put(entry.getKey(), new JSONObject((HashMap) entry.getValue()).toString());
                } else {
                    signingParams.put(entry.getKey(), mGson.toJson(entry.getValue()));
                }
            } else {
                signingParams.put(entry.getKey(), mGson.toJson(entry.getValue()));
            }
        }
        // "sign" is put after the loop ends, so the map is not modified while its entries are
        // iterated.
        object.put("sign", ServiceInfo.getV2Sign(signingParams));
        return object;
    }
    public Map appendParams(Map<String, Object> json, boolean api, boolean needSign, boolean afterLoginTime) {
        // Default overload with the sorted-array handling turned off.
        return appendParams(json, api, needSign, false, afterLoginTime);
    }
}
