/*
 * Robolectric tests of the SDK layer. They cover signed and unsigned posts through BHttpUtil
 * against a TestServer, the sign of appended parameters, file download, channel lookup from apk
 * entries, the shipped config and plugin resource fallback. Signs are checked by recomputing them
 * with the sign helper from the values the server saw.
 */
package com.seldalor.sdk;

import static com.evdelix.net_retry.TestServer.awaitMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import com.evdelix.net_retry.TestServer;
import com.google.gson.Gson;
import com.seldalor.sdk.callback.UnionCallback;
import com.seldalor.sdk.dynamic.internal.DLPluginResources;
import com.seldalor.sdk.utils.BHttpUtil;
import com.seldalor.sdk.utils.ChannelUtils;
import com.seldalor.sdk.utils.ConfigUtils;
import com.seldalor.sdk.utils.ServiceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * Must equal the app_key in the shipped SDK config, or the recomputed sign differs from the
     * one sent.
     */
    private static final String APP_KEY = "replace_with_your_app_key";

    /**
     * The callback records "success:" or "failure:" entries, which tests read back after
     * awaitMain.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final UnionCallback callback = new UnionCallback() {
        @Override
        public void onSuccess(String result) {
            results.add("success:" + result);
        }

        @Override
        public void onFailure(String message) {
            results.add("failure:" + message);
        }
    };
    private Application app;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        // Clears the cached channel so each test looks it up again.
        ChannelUtils.channel = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The rule of the server: MD5 of the sorted pairs, sign left out, then key=APP_KEY. */
    private static String sign(Map<String, String> values) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(values).entrySet()) {
            if (!entry.getKey().equals("sign")) {
                builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest((builder + "key=" + APP_KEY).getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads leading zeros,
        // giving 32 lowercase hex characters like getV2Sign.
        return String.format("%032x", new BigInteger(1, md5));
    }

    @Test
    public void signedPostSendsAllBlocksAndValidSign() throws Exception {
        // Setting a role also stamps its login time, which the role block must carry.
        ServiceInfo.setRole(Collections.singletonMap("role_id", "r1"));
        Map<String, Object> verify = new TreeMap<>();
        verify.put("uid", "u1");
        // All four flags are true; the checks below show every block and the sign in the body.
        BHttpUtil.getInstance(app).post(server.url("/api"), verify, true, true, true, true, callback);
        awaitMain(() -> !results.isEmpty());
        assertEquals(Collections.singletonList("success:ok"), results);

        JSONObject body = new JSONObject(server.received.get(0).body);
        assertEquals("u1", body.getJSONObject("verify").getString("uid"));
        assertTrue(body.getJSONObject("other").getLong("time") > 0);
        assertEquals("evdelix_default", body.getJSONObject("channel_platform").getString("channel"));
        assertEquals("android", body.getJSONObject("channel_platform").getString("platform"));
        assertEquals(Build.MODEL, body.getJSONObject("device").getString("model"));
        assertEquals("10001", body.getJSONObject("game").getString("game_id"));
        assertEquals("com.seldalor.sdk", body.getJSONObject("game").getString("package_name"));
        assertEquals("r1", body.getJSONObject("role").getString("role_id"));
        assertTrue(body.getJSONObject("role").has("login_time"));
        // Each top-level value is taken as its JSON text, so nested blocks are signed as the JSON
        // strings of their objects.
        Map<String, String> values = new HashMap<>();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, body.get(key).toString());
        }
        assertEquals(sign(values), body.getString("sign"));
    }

    @Test
    public void unsignedPostSendsMapAsIsAndServerErrorReachesOnFailure() throws Exception {
        server.status = 500;
        // With the first flag false, the body checked below is only the map, with no blocks or
        // sign.
        BHttpUtil.getInstance(app).post(server.url("/api"), Collections.singletonMap("uid", "u1"), false, true, true, true, callback);
        awaitMain(() -> !results.isEmpty());
        assertEquals("{\"uid\":\"u1\"}", server.received.get(0).body);
        // The failure message includes the 500 status; the message is also passed as the assertion
        // text.
        assertTrue(results.get(0), results.get(0).startsWith("failure:") && results.get(0).contains("500"));
    }

    @Test
    public void sortedArrayFormSignsHashMapVerifyThroughJsonObject() throws Exception {
        HashMap<String, Object> verify = new HashMap<>();
        verify.put("uid", "a=b");
        Map<?, ?> params = BHttpUtil.getInstance(app).appendParams(verify, false, true, true, false);
        Gson gson = new Gson();
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            // Each value is rewritten as Gson JSON to match the text form the sign uses.
            values.put((String) entry.getKey(), gson.toJson(entry.getValue()));
        }
        values.put("verify", "{\"uid\":\"a=b\"}");
        assertEquals(sign(values), params.get("sign"));
    }

    @Test
    public void downloadWritesServedBytesToPath() throws Exception {
        server.body = "file content";
        File file = new File(app.getCacheDir(), "download.bin");
        // The success result is the file path, and the file holds the served bytes.
        BHttpUtil.getInstance(app).download(server.url("/file"), file.getPath(), callback);
        awaitMain(() -> !results.isEmpty());
        assertEquals(Collections.singletonList("success:" + file.getPath()), results);
        assertArrayEquals("file content".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
    }

    private String channelOfApk(String entry) throws Exception {
        File apk = new File(app.getCacheDir(), "app.apk");
        // An apk holding one empty entry, whose name alone matters here.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.closeEntry();
        }
        // Points the app at this file as its installed apk, then clears the cache so the lookup
        // reads it.
        app.getApplicationInfo().sourceDir = apk.getPath();
        ChannelUtils.channel = null;
        return ChannelUtils.getChannal(app);
    }

    @Test
    public void channelComesFromApkEntryOrDefaults() throws Exception {
        // The text after "META-INF/evdelix_channel_" becomes the channel.
        assertEquals("abc", channelOfApk("META-INF/evdelix_channel_abc"));
        // With no such entry the default name is returned.
        assertEquals("evdelix_default", channelOfApk("META-INF/MANIFEST.MF"));
    }

    @Test
    public void shippedConfigIsRead() throws Exception {
        assertEquals("10001", ConfigUtils.getConfigJson(app).getString("game_id"));
    }

    @Test
    public void pluginResourcesFallBackToPluginPackageAndOpenHostAssets() throws Exception {
        Resources host = app.getResources();
        // Plugin resources over an empty AssetManager, with "android" as the plugin package.
        DLPluginResources resources = new DLPluginResources(host, new AssetManager(), host.getDisplayMetrics(),
                host.getConfiguration(), "android");
        // The unknown package misses, so the lookup falls back to the plugin package and finds
        // android's ok string.
        assertEquals(android.R.string.ok, resources.getIdentifier("ok", "string", "com.example.unknown"));
        // Assets open from the host, since the plugin's AssetManager is empty; open throws if the
        // file is missing.
        resources.getAssets().open("evdelix_chameleon/sdk_config.json").close();
    }
}
