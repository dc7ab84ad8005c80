/*
 * Worker thread that takes Request objects from a shared queue and performs each one as a blocking
 * HttpURLConnection call. For each request, execute opens the connection, adds headers, sets the
 * method and any body, then checks the status. On a 2xx reply it reads the full body and lets the
 * request subclass parse it. Results, errors and the finish signal are handed to
 * ThreadUtil.runOnUiThread rather than delivered to the listener from here.
 */
package com.evdelix.net_retry.http.impl;

import com.evdelix.net_retry.http.request.Request;
import com.evdelix.net_retry.http.response.HttpResponse;
import com.evdelix.net_retry.http.response.NetworkResponse;
import com.evdelix.net_retry.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public class NetworkThread extends BaseThread<Request<?>> {


    /** 连接超时时间 */
    private static final int CONNECT_TIME_OUT = 10000;
    //读取超时时间
    private static final int READ_TIME_OUT = 10000;

    public NetworkThread(BlockingQueue<Request<?>> queue) {
        super(queue);
    }


    @Override
    protected void execute(final Request<?> request) {
        // Any IOException in these steps ends in sendError, including a malformed URL, a timeout
        // or a bad status. Other exceptions are not caught here, though finally still posts
        // sendFinish.
        try {
            URL url = new URL(request.getRequestUrl());
            final HttpURLConnection httpURLConnection = openConnection(url);

            // Headers are added before sendData because getOutputStream connects, and request
            // properties can no longer be added once the connection is made.
            handleHeads(httpURLConnection, request.getHeads());
            sendData(httpURLConnection, request);

            // getResponseCode sends the request if it has not been sent yet, and returns -1 when
            // the reply is not valid HTTP.
            int responseCode = httpURLConnection.getResponseCode();
            //连接失败
            if (responseCode == -1) {
                throw new IOException("连接失败：" + request.getRequestUrl());
            }

            // Only 2xx counts as success; for example, a 304 or 404 is reported as an IOException
            // carrying the code.
            if (responseCode < 200 || responseCode > 299) {
                httpURLConnection.disconnect();
                throw new IOException("网络异常,状态码：" + responseCode);
            }

            NetworkResponse networkResponse = new NetworkResponse(responseCode, readData(httpURLConnection));
            HttpResponse<?> response = request.parseNetworkResponse(networkResponse);

            sendSuccess(response, request);
        } catch (final IOException e) {
            e.printStackTrace();
            sendError(e, request);
        }finally {
            // Posted on every path, after sendSuccess or sendError has been posted.
            sendFinish(request);
        }
    }

    private void sendSuccess( final HttpResponse response, final Request request) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request.sendResponse(response.getResult());
            }
        });
    }

    private void sendError(final IOException e, final Request<?> request) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request.sendError(e);
            }
        });
    }

    private void sendFinish(final Request<?> request) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request.sendFinish();
            }
        });
    }

    /**
     * Copies the whole response body into memory, in reads of at most 1024 bytes, until read
     * returns -1. Both streams are closed in finally even if a read fails.
     */
    private byte[] readData(HttpURLConnection httpURLConnection) throws IOException {

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            inputStream = httpURLConnection.getInputStream();
            outputStream = new ByteArrayOutputStream();

            //准备读取数据的容器
            byte[] bytes = new byte[1024];
            //每次接受到的字节数
            int count;
            while ((count = inputStream.read(bytes, 0, bytes.length)) != -1) {
                outputStream.write(bytes, 0, count);
            }
            return outputStream.toByteArray();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    private void sendData(HttpURLConnection httpURLConnection, Request<?> request) throws IOException {
        // POST with no data goes out as a POST with no body.
        if (request.getRequestMethod() == Request.RequestMethod.GET) {
            httpURLConnection.setRequestMethod("GET");
        } else if (request.getRequestMethod() == Request.RequestMethod.POST) {
            httpURLConnection.setRequestMethod("POST");
            byte[] bytes = request.getRequestBody();
            if (bytes != null) {
                // Content-Type follows the request's DataType, form-encoded or JSON, both in
                // UTF-8.
                httpURLConnection.addRequestProperty("Content-Type", request.getContentType());
                // setDoOutput has to be set before getOutputStream, which opens the connection so
                // the body bytes can be written.
                httpURLConnection.setDoOutput(true);
                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.write(bytes);
                outputStream.close();
            }
        }
    }

    /**
     * addRequestProperty appends rather than replaces, but the map already holds one value per
     * key. Iteration order follows the request's HashMap.
     */
    private void handleHeads(HttpURLConnection httpURLConnection, Map<String, String> heads) {
        Set<String> keySets = heads.keySet();
        for (String key : keySets) {
            httpURLConnection.addRequestProperty(key, heads.get(key));
        }
    }

    /**
     * 设置连接参数
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        // Caching is turned off so each call goes to the network; setDoInput lets readData open
        // the input stream.
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setConnectTimeout(CONNECT_TIME_OUT);
        httpURLConnection.setReadTimeout(READ_TIME_OUT);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoInput(true);
        return httpURLConnection;
    }

    @Override
    protected void beforeRun() {

    }

    @Override
    public void onDestroy() {

    }

}
