/*
 * Turns each SessionListener callback into a string: the app's name or null on start, a bare
 * "finished" without its reason, and the name of the failure's ErrorCode constant.
 */
package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every session callback it hears, in order.
 */
public class RecordingSessionListener implements SessionListener {
    public final List<String> calls = new ArrayList<String>();

    @Override
    public void onSessionStarted(AppInfo app, CampaignInfo campaign) {
        calls.add("started " + (app == null ? null : app.getName()));
    }

    @Override
    public void onSessionFinished(int reason) {
        calls.add("finished");
    }

    @Override
    public void onSessionFailed(int errorCode, String message) {
        // errorCode is taken as an ordinal of ErrorCode; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        calls.add("failed " + PlayerEngine.ErrorCode.values()[errorCode]);
    }
}
