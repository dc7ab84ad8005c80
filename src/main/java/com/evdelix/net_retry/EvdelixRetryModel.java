/*
 * Carries one retry request. Its URL, method, body type, data, headers and delay are fixed at
 * construction, while the db id and the destroy flag are set later.
 */
package com.evdelix.net_retry;

import com.evdelix.net_retry.http.request.Request;

import java.util.Map;

/**
 * A request to be retried after a delay. The db id is set when the task is stored.
 */
public class EvdelixRetryModel {

    private final String mUrl;
    private final Request.RequestMethod mRequestMethod;
    private final Request.DataType mDataType;
    private final String mData;
    private final Map<String, String> mHeaderMap;
    private final long mDelayMillis;
    /**
     * Row _id of the stored task, 0 until set; setDbId is package-private, so only code in this
     * package, such as the manager, can set it.
     */
    private long mDbId;
    private boolean mDestroy;

    public EvdelixRetryModel(String url, Request.RequestMethod requestMethod, Request.DataType dataType,
                             String data, Map<String, String> headerMap, long delayMillis) {
        mUrl = url;
        mRequestMethod = requestMethod;
        mDataType = dataType;
        mData = data;
        // Kept as given, not copied, and may be null; a null map is stored as the text "null" in
        // the headers column.
        mHeaderMap = headerMap;
        mDelayMillis = delayMillis;
    }

    public String getUrl() {
        return mUrl;
    }

    public Request.RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public Request.DataType getDataType() {
        return mDataType;
    }

    public String getData() {
        return mData;
    }

    public Map<String, String> getHeaderMap() {
        return mHeaderMap;
    }

    public long getDelayMillis() {
        return mDelayMillis;
    }

    public long getDbId() {
        return mDbId;
    }

    void setDbId(long dbId) {
        mDbId = dbId;
    }

    public boolean isDestroy() {
        return mDestroy;
    }

    public void setDestroy(boolean destroy) {
        mDestroy = destroy;
    }
}
