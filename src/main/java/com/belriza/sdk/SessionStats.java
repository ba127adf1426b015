package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Assists a Session in keeping track playback statistics.
 */
@TargetApi(4)
public class SessionStats {
	private Map<String, Object> data = new HashMap<String, Object>();
	private Map<String, Long> startTimes = new HashMap<String, Long>();

	private Context context;

	/**
	 * Constructor
	 * @param context
	 */
	protected SessionStats(Context context) {
		this.context = context;

		// Record connectivity.
		recordDeviceInfo();
	}

	/**
	 * Records the current system time as the start time for the supplied statName.
	 * @param statName The name of the recorded statistic.
	 */
	protected void startTimerFor(String statName) {
		// A repeated start overwrites the previous start time.
		startTimes.put(statName, System.currentTimeMillis());
	}

	/**
	 * Completes the startTimerFor timer and stores the elapsed milliseconds under statName.
	 * @param statName The name of the recorded statistic.
	 */
	protected void finishTimerFor(String statName) {
		Long time = startTimes.get(statName);
		// Finishing with no matching start records nothing, and the start entry stays in place, so
		// a later finish measures from the same start again.
		if ( time != null ) {
			long millisDiff = System.currentTimeMillis() - time;
			// Stored in milliseconds.
			data.put(statName, millisDiff);
		}
	}

	/**
	 * Records connectivity information in the stats dictionary.
	 *
	 * Connectivity is defined as:
	 * Network type:
	 *  Cellular:
	 *   Carrier name
	 *  Wifi:
	 *   SSID
	 */
	protected void recordDeviceInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// With no active network, only device_name is recorded.
			if ( ni == null ) {
				data.put("device_name", getDeviceName());
				return;
			}

			String networkType = ni.getTypeName();
			String subtype = ni.getSubtypeName();
			if ( subtype != null && subtype.length() > 0 ) {
				// e.g. "MOBILE [LTE]"; an empty subtype is left off.
				networkType += " [" + subtype + "]";
			}
			data.put("connectivity", networkType);

			if ( ni.getType() == ConnectivityManager.TYPE_WIFI ) {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wi = wm.getConnectionInfo();
				// Guard against null SSID.
				if ( wi != null && wi.getSSID() != null ) {
					data.put("ssid", wi.getSSID());
				}
			} else if ( ni.getType() == ConnectivityManager.TYPE_MOBILE ) {
				TelephonyManager tm = (TelephonyManager)
						context.getSystemService(Context.TELEPHONY_SERVICE);
				// On mobile networks the carrier name goes under the same "ssid" key.
				data.put("ssid", tm.getNetworkOperatorName());
			}
		} catch (SecurityException ex) {
			// Missing permission; connectivity is left unrecorded.
		}

		// Record the name of the device model and manufacturer (if possible)
		data.put("device_name", getDeviceName());
	}

	/**
	 * Builds an appropriate device manufacturer + model string.
	 * @return Device string.
	 */
	protected String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already begins with it.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	/**
	 * Accessor
	 * @return The map of recorded stats.
	 */
	protected Map<String, Object> getStats() {
		return data;
	}
}
