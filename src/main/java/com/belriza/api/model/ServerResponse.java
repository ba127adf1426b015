package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

import org.json.JSONObject;

/**
 * An API answer: its HTTP status and, when the body was a JSON object, that object.
 */
public class ServerResponse {
    private int mStatusCode;
    private JSONObject mData;

    public ServerResponse(int statusCode, JSONObject data) {
        mStatusCode = statusCode;
        mData = data;
    }

    protected ServerResponse(ServerResponse response) {
        this(response.mStatusCode, response.mData);
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        // Only 2xx counts, so 204 succeeds and 304 does not.
        return mStatusCode >= 200 && mStatusCode < 300;
    }

    public JSONWrapper getData() {
        // Returns a new wrapper around the same object on each call, or null when no object was
        // given.
        return mData == null ? null : new JSONWrapper(mData);
    }
}
