/*
 * Request that turns the raw response bytes into a string result through the base class's
 * conversion; the caller picks the URL, method and data type.
 */
package com.evdelix.net_retry.http.request;

import com.evdelix.net_retry.http.response.HttpResponse;
import com.evdelix.net_retry.http.response.NetworkResponse;

/**
 * Request whose answer is the body as a UTF-8 string.
 */
public class StringRequest extends Request<String> {

    public StringRequest(String url, RequestMethod requestMethod, DataType dataType) {
        super(url, requestMethod, dataType);
    }

    @Override
    public HttpResponse<String> parseNetworkResponse(NetworkResponse response) {
        return new HttpResponse<>(convertString(response.data));
    }
}
