package com.belriza.sdk;

import java.util.LinkedList;
import java.util.List;

/**
 * Configuration data for a VoxelApp.
 */
public class VoxelAppConfig {
	/**
	 * Displays the VoxelApp in either a Phone-oriented form, or a Tablet-oriented form. 
	 */
	public enum FormFactor {
		PHONE,
		TABLET
	};

	/**
	 * Boxed fields keep "never set" apart from false or 0, which the has methods report.
	 */
	private Long campaignId;
	private String appId;
	private String endUserId;
	private List<String> datacenters;
	private FormFactor formFactor;
	private Boolean recordTouchEvent;
	private Boolean saveAppData;
	private Boolean displayPlayback;

	// CONFIGURATION OPTIONS...

	/**
	 * Id of the campaign being displayed, or 0 if none is set.
	 */
	public long getCampaignId() {
		// 0 also comes back when nothing is set; use hasCampaignId to tell the two apart.
		return (campaignId == null) ? 0 : campaignId;
	}
	public void setCampaignId(long campaignId) {
		this.campaignId = campaignId;
	}
	public boolean hasCampaignId() {
		return (campaignId != null);
	}

	/**
	 * App ID.
	 * @return App ID
	 */
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * End-user ID.
	 * @return End-user ID
	 */
	public String getEndUserId() {
		return endUserId;
	}
	public void setEndUserId(String endUserId) {
		this.endUserId = endUserId;
	}

	/**
	 * Optional datacenter codes.
	 * @return Optional datacenter codes
	 */
	public List<String> getDatacenters() {
		return datacenters;
	}

	public void setDatacenters(List<String> datacenters) {
		this.datacenters = datacenters;
	}

	/**
	 * Replaces the whole list with a single entry; null clears it.
	 */
	public void setDatacenter(String datacenter) {
		if (datacenter == null) {
			this.datacenters = null;
		} else {
			this.datacenters = new LinkedList<String>();
			this.datacenters.add(datacenter);
		}
	}

	/**
	 * The device's general form-factor.
	 * @return Device form factor
	 */
	public FormFactor getFormFactor() {
		return formFactor;
	}
	public void setFormFactor(FormFactor formFactor) {
		this.formFactor = formFactor;
	}

	/**
	 * Touch event recording flag.
	 *
	 * Defaults to false.
	 * @return Touch event recording flag
	 */
	public boolean getRecordTouchEvent() {
		return recordTouchEvent == null ? false : recordTouchEvent;
	}
	public void setRecordTouchEvent(boolean recordTouchEvent) {
		this.recordTouchEvent = recordTouchEvent;
	}
	public boolean hasRecordTouchEvent() {
		return recordTouchEvent != null;
	}

	/**
	 * Save app data flag.
	 *
	 * Defaults to false.
	 * @return Save data flag.
	 */
	public boolean getSaveAppData() {
		return saveAppData == null ? false : saveAppData;
	}
	public void setSaveAppData(boolean saveAppData) {
		this.saveAppData = saveAppData;
	}
	public boolean hasSaveAppData() {
		return saveAppData != null;
	}

	/**
	 * Display playback flag.
	 *
	 * Defaults to false.
	 * @return True if playback is to be shown upon completion.
	 */
	public boolean getDisplayPlayback() {
		return displayPlayback == null ? false : displayPlayback;
	}
	public void setDisplayPlayback(boolean displayPlayback) {
		this.displayPlayback = displayPlayback;
	}
	public boolean hasDisplayPlayback() {
		return displayPlayback != null;
	}

	@Override
	public String toString() {
		// Prints only the id fields that are set, and leaves the trailing ", " before the ">".
		StringBuffer sb = new StringBuffer();
		sb.append("VoxelAppConfig <");

		if (hasCampaignId()) {
			sb.append(String.format("campaign: %d, ", campaignId));
		}
		if (appId != null) {
			sb.append(String.format("app_id: %s, ", appId));
		}
		if (endUserId != null) {
			sb.append(String.format("end_user_id: %s, ", endUserId));
		}
		sb.append(">");
		return sb.toString();
	}
}
