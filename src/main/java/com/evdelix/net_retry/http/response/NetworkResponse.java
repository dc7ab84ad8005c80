package com.evdelix.net_retry.http.response;

/**
 * Raw answer of the server: its status code and the body's bytes.
 */
public class NetworkResponse {

    public final int statusCode;

    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
