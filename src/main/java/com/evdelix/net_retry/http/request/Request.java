/*
 * Describes one HTTP call: URL, GET or POST, form or JSON body type, string data, headers and a
 * listener. The worker reads the URL, headers, method, body bytes and content type, calls the
 * subclass's parseNetworkResponse, and fires the send callbacks. Each callback does nothing when
 * no listener is set. For GET the data is appended to the URL as a query, and for POST it becomes
 * the UTF-8 body. head and response return this for chaining, and execute passes the request to
 * HttpImpl.
 */
package com.evdelix.net_retry.http.request;

import com.evdelix.net_retry.http.HttpImpl;
import com.evdelix.net_retry.http.response.HttpResponse;
import com.evdelix.net_retry.http.response.NetworkResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Request<T> {
    /** 默认参数编码 */
    private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

    /** 请求方式 */
    private RequestMethod mRequestMethod;
    /** 请求格式 */
    private DataType mDataType;
    /** 携带数据 */
    private String mData;
    /** 请求的url */
    private String mUrl;

    /** 请求头 */
    private Map<String, String> mHeads;

    /** 回调 */
    private HttpResponse.Listener<T> mResponseListener;


    public enum RequestMethod {
        GET,
        POST
    }

    /** 数据类型 */
    public enum DataType {
        /** 表单方式发送 */
        HTTP,
        /** json方式发送 */
        JSON
    }

    public Request(String url) {
        // Defaults to GET with form encoding.
        this(url, RequestMethod.GET, DataType.HTTP);
    }

    public Request(String url, RequestMethod requestMethod, DataType dataType) {
        mUrl = url;
        mRequestMethod = requestMethod;
        mDataType = dataType;
        // Headers use a HashMap, so a repeated key replaces the earlier value.
        mHeads = new HashMap<>();
    }


    /**
     * 设置数据
     */
    public void setData(String data) {
        mData = data;
    }

    /**
     * 通过不同请求设置不同的ContentType
     */
    public String getContentType() {
        if (mDataType == DataType.HTTP) {
            return "application/x-www-form-urlencoded; charset=" + DEFAULT_PARAMS_ENCODING;
        } else {
            return "application/json; charset=" + DEFAULT_PARAMS_ENCODING;
        }
    }

    /**
     * 获取请求的字节数组
     */
    public byte[] getRequestBody() {
        // Null means no body, and the worker then sends the POST without writing output.
        if (mData == null) {
            return null;
        }
        try {
            return mData.getBytes(DEFAULT_PARAMS_ENCODING);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run.
            throw new RuntimeException(DEFAULT_PARAMS_ENCODING, e);
        }
    }

    /**
     * 获取请求的url
     */
    public String getRequestUrl() {
        // Only a GET with data gets a query string; for example, URL /items with data id=3 gives
        // /items?id=3. A POST returns the URL unchanged, and its data goes into the body instead.
        if (mData != null && mRequestMethod == RequestMethod.GET) {
            return buildUrl();
        } else {
            return mUrl;
        }
    }

    /**
     * 添加http头
     */
    public Request<T> head(String key, String value) {
        // Rejects nulls up front, so the map never holds a null key or value.
        if (key == null || value == null) {
            throw new NullPointerException("key：" + key + " value：" + value);
        }
        mHeads.put(key, value);
        return this;
    }

    public String convertString(byte[] data) {
        try {
            return new String(data, DEFAULT_PARAMS_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(DEFAULT_PARAMS_ENCODING, e);
        }
    }

    /**
     * 解析服务端数据
     */
    public abstract HttpResponse<T> parseNetworkResponse(NetworkResponse response);

    public Request<T> response(HttpResponse.Listener<T> listener) {
        // Replaces any earlier listener; only one is kept.
        mResponseListener = listener;
        return this;
    }

    public void sendStart() {
        if (mResponseListener != null) {
            mResponseListener.onStart();
        }
    }


    public void sendResponse(T response) {
        if (mResponseListener != null) {
            mResponseListener.onResponse(response);
        }
    }


    public void sendError(IOException e) {
        if (mResponseListener != null) {
            mResponseListener.onError(e);
        }
    }


    public void sendFinish() {
        if (mResponseListener != null) {
            mResponseListener.onFinish();
        }
    }

    /**
     * 通过GET方式构建请求url
     */
    public String buildUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // The question mark is added even when mData is null, so toString of a request without
        // data shows it trailing, for example POST==>/items?.
        stringBuilder.append(mUrl).append("?");
        if (mData != null) {
            stringBuilder.append(mData);
        }
        return stringBuilder.toString();
    }

    public void execute() {
        HttpImpl.execute(this);
    }


    public Map<String, String> getHeads() {
        return mHeads;
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return mRequestMethod + "==>" + buildUrl();
    }

    /**
     * Singly linked entry holding one key/value pair.
     */
    private static class Node {
        Node next;
        String key;
        String value;

        public Node(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private static class LinkedList implements Iterable<Node> {
        public Node head;

        /**
         * Appends at the tail by walking from head, so insertion order is kept and each add costs
         * time proportional to the list length.
         */
        public void add(Node node) {
            if (head == null) {
                head = node;
            } else {
                Node temp = head;
                while (temp.next != null) {
                    temp = temp.next;
                }
                temp.next = node;
            }
        }

        public boolean isEmpty() {
            return head == null;
        }

        @Override
        public Iterator<Node> iterator() {
            return new Iterator<Node>() {

                // Starts at the head as it is when iterator() is called and follows next links
                // until null.
                Node temp = head;

                @Override
                public boolean hasNext() {
                    return temp != null;
                }

                @Override
                public Node next() {
                    Node node = temp;
                    temp = temp.next;
                    return node;
                }
            };
        }
    }
}
