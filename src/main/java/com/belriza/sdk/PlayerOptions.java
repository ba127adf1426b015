/*
 * Collects optional stream settings and writes only the ones that were set into a JSON object.
 */
package com.belriza.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stream options sent to the VM in the connection message.
 */
public class PlayerOptions {
    private String protocol;
    /**
     * The boxed fields stay null until their setter runs, which lets toJSON tell an unset option
     * apart from 0.
     */
    private Integer bitRate;
    private String fecType;
    private Integer width;
    private Integer height;

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFecType(String fecType) {
        this.fecType = fecType;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Each option that was set, under its own key.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        // putOpt skips null values, so unset options are left out instead of written as null; e.g.
        // after only setWidth(1280) the result is {"width":1280}.
        obj.putOpt("protocol", protocol);
        obj.putOpt("bit_rate", bitRate);
        obj.putOpt("fec_type", fecType);
        obj.putOpt("width", width);
        obj.putOpt("height", height);
        return obj;
    }
}
