package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

/**
 * Listener notified when a Session starts, finishes or fails.
 */
public interface SessionListener {
	// General notification about playback started/finished.
	void onSessionStarted(AppInfo app, CampaignInfo campaign);
	/**
	 * The reason codes are ints defined by the caller.
	 */
	void onSessionFinished(int reason);
	void onSessionFailed(int errorCode, String message);
}
