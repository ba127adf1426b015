/*
 * Reads a create-session answer out of the server's JSON data. Missing numbers come back as 0, and
 * a missing app or campaign object comes back as null.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

/**
 * The server's answer to a create-session request: where to connect and what is played.
 */
public class CreateSessionResponse extends ServerResponse {

    public CreateSessionResponse(ServerResponse response) {
        super(response);
    }

    public long getSessionId() {
        return getData().getLong("id", 0);
    }

    public String getSessionToken() {
        return getData().getString("session_token");
    }

    public String getHost() {
        return getData().getString("host");
    }

    public int getStartPort() {
        // 0 when the answer has no start_port, the same default used for a missing id.
        return getData().getInt("start_port", 0);
    }

    public AppInfo getAppInfo() {
        JSONWrapper json = getData().getObject("app");
        return json == null ? null : new AppInfo(json);
    }

    public CampaignInfo getCampaignInfo() {
        JSONWrapper json = getData().getObject("campaign");
        return json == null ? null : new CampaignInfo(json);
    }
}
