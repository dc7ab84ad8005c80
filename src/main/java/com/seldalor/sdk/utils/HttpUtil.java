/*
 * Bridges SDK calls to the request queue. post sends a JSON body as a string request, while
 * download uses a request whose parse step writes the body to a file. Both map the queue's
 * listener onto UnionCallback: results go to onSuccess, and IOExceptions go to onFailure with
 * their message, which may be null.
 */
package com.seldalor.sdk.utils;

import com.evdelix.net_retry.http.request.Request;
import com.evdelix.net_retry.http.request.StringRequest;
import com.evdelix.net_retry.http.response.HttpResponse;
import com.evdelix.net_retry.http.response.NetworkResponse;
import com.seldalor.sdk.callback.UnionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SDK requests through the net_retry request queue; callbacks arrive on the UI thread.
 */
public class HttpUtil {

    public static void post(String url, String json, final UnionCallback callback) {
        StringRequest request = new StringRequest(url, Request.RequestMethod.POST, Request.DataType.JSON);
        request.setData(json);
        request.response(new HttpResponse.Listener<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(IOException error) {
                callback.onFailure(error.getMessage());
            }

            @Override
            public void onFinish() {
            }
        }).execute();
    }

    /**
     * Writes the body to the file on the network thread; onSuccess gets the file's path.
     */
    public static void download(String url, final File file, final UnionCallback callback) {
        // Built with the URL alone; the parse step is overridden so the body goes to the file
        // instead of becoming a string.
        Request<IOException> request = new Request<IOException>(url) {
            @Override
            public HttpResponse<IOException> parseNetworkResponse(NetworkResponse response) {
                // The result is the write's failure, null when the file was written.
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    // FileOutputStream truncates an existing file, and the try-with-resources
                    // closes it even when the write fails.
                    outputStream.write(response.data);
                    return new HttpResponse<IOException>(null);
                } catch (IOException e) {
                    // The write error is returned as the result rather than thrown, so it reaches
                    // onResponse below rather than onError.
                    return new HttpResponse<IOException>(e);
                }
            }
        };
        request.response(new HttpResponse.Listener<IOException>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(IOException writeError) {
                if (writeError == null) {
                    callback.onSuccess(file.getPath());
                } else {
                    callback.onFailure(writeError.getMessage());
                }
            }

            @Override
            public void onError(IOException error) {
                // Transport and status failures arrive here, separate from a failed file write.
                callback.onFailure(error.getMessage());
            }

            @Override
            public void onFinish() {
            }
        }).execute();
    }
}
