package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The main entry point for displaying interstitials and running sessions with the server.<p>
 * Use the static interface to initialize the SDK and display interstitials.
 * <p>
 * Your app must be initialized with an API token before it can display
 * ads and run sessions.
 * <p>    
 * Use the methods in this class to load interstitials for display to the user.
 */@TargetApi(3)
public class VoxelSDK {

	public static final String VERSION = "1.3.5";

    /**
     * AdListener is a callback interface for receiving notifications 
     * that an ad has been displayed or completed.   See 
     * VoxelSDK.displayInterstitial for setting one or more listeners.
     */
    public interface AdListener {
        /**
         * This method will get called when a Voxel Interstitial is displayed.
         */
        public void onAdDisplayed();

        /**
         * This method will get called when a Voxel Interstitial ends.
         */
        public void onAdFinished();

    }

	private static final String TAG = VoxelSDK.class.getSimpleName();

	private static boolean isInitialized = false;

	private static boolean hasNativeLib = false;

	static {
		try {
			System.loadLibrary("vxlnative");
			hasNativeLib = true;
		}
		catch (UnsatisfiedLinkError er) {
			// The initialize method reports an error if the lib is not loaded.
		}
	}


	private static Context appContext;
	private static ApiClient apiClient;
	private static ConnectionMonitor connectionMonitor;
	private static AssetManager assetManager;
	private static AdManager adManager;

	protected static Long overrideCampaignId;

	public static void initialize(Context context, String token, String secretKey) {

		// Repeated calls are ignored, even when they pass a different token or key.
		if(isInitialized) {
			return;
		}
		
		// Without the native library the SDK stays uninitialized, so every guarded entry point
		// returns false or null.
		if(!hasNativeLib) {

			Log.e(TAG, "----------------------------------------------------");
			Log.e(TAG, "| VOXEL INTEGRATION ERROR                          |");
			Log.e(TAG, "| libvxlnative.so cannot be loaded, voxel disabled |");

			Log.e(TAG, "----------------------------------------------------");
			return;
		}

		isInitialized = true;

		// The application context is kept so the static field does not hold on to an Activity.
		appContext = context.getApplicationContext();
		apiClient = new ApiClient();
		apiClient.setToken(token);
        apiClient.setSecretKey(secretKey);

		String deviceID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
		apiClient.setDeviceId(deviceID);
		apiClient.setVersion(VoxelSDK.VERSION);
		apiClient.setBundleId(appContext.getPackageName());

		connectionMonitor = new ConnectionMonitor();
		connectionMonitor.startMonitoring(appContext);

		// An asset failure is only logged. Initialization still goes on to create the ad manager.
		File assetPath = new File(appContext.getCacheDir(), "vxl_assets");
		try {
			assetManager = new AssetManager(assetPath);
			assetManager.fetchStaticAssets();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not initialize assets");
		}

		adManager = new AdManager();
		adManager.fetch();
	}

	public static boolean checkInitialization() {
		if (isInitialized == false) {
			Log.e(TAG, "----------------------------------------------------");
			Log.e(TAG, "| VOXEL NOT INITIALIZED                            |");
			Log.e(TAG, "| VoxelSDK is not correctly initialized, disabling |");
			Log.e(TAG, "----------------------------------------------------");
			return false;
		}
		return true;
	}

	/**
	 * Resets the SDK to a disabled state and flushes all data from memory.
	 */
	protected static void reset() {

		// After a reset, initialize() can run again, because isInitialized is false.
		isInitialized = false;
		apiClient = null;
		connectionMonitor = null;
		assetManager = null;
		adManager = null;
		appContext = null;

		overrideCampaignId = null;
	}

	/**
	 * Prepares the SDK to display interstitials.  Assets are fetched
	 * in the background from the Voxel servers.
	 */
	public static void prepare() {
		
		if (checkInitialization() == false) {
			return;
		}
		
        adManager.fetch();
        connectionMonitor.checkConnectivity();
	}

	/**
	 * Prepares the SDK to display interstitials for the specified campaign id.  Assets are 
	 * fetched in the background from the Voxel servers.  Use this method when you
	 * have a campaign id and need to fetch assets for a specific campaign
	 * before displaying an interstitial.
	 * <p>
	 * @param campaignId - the campaign to fetch and display.
	 */
	public static void prepareCampaign(long campaignId) {
		
		if(checkInitialization() == false) {
			return;
		}
		
		connectionMonitor.checkConnectivity();
		adManager.fetch(campaignId, null);
	}

	/**
	 * Determines whether the connection monitor is in a state
	 * where running a session is likely to succeed.
	 * If the device cannot connect, the connectivity
	 * monitor is refreshed.
	 * @return True if connections are likely to succeed.
	 */
	public static boolean canRunSession() {

		if (checkInitialization() == false) {

			return false;

		} else if (connectionMonitor.isConnectable() == false) {

			// If there's no internet connection, then try to determine that again too.
			connectionMonitor.checkConnectivity();
			return false;
		}

		return true;
	}

	/**
	 * Determines whether the SDK is ready to run sessions and
	 * display adverts at the current moment.
	 * @return True if the /display/ mechanism can be used.
	 */
	public static boolean canDisplayAd() {

		if (!canRunSession()) {
			return false;	
		} else if(adManager.hasAd() == false) {
			adManager.fetch();
			return false;
		}

		return true;
	}
	
	/**
	 * Displays an interstitial ad to the user.  By calling this method from your application,
	 * you take responsibility to ensure the ad is displayed only at a suitable lull in the user experience.
	 * <p>
	 * This is just a convenience method that calls displayInterstitial(context, listener) with
	 * a null listener.     
	 * <p>
	 * @param context - an Android context to use to display the ad.  This must be an
	 * Activity context, typically.
	 * @return true if an ad was available for display, false otherwise.
	 */
	public static boolean displayInterstitial(Context context) {
		return displayInterstitial(context, (VoxelAppDialog.StateListener) null);
	}
	
	/**
	 * Displays an interstitial ad to the user.  By calling this method from your application,
	 * you take responsibility to ensure the ad is displayed only at a suitable lull in the user experience.
	 * <p>
	 * @param context - an Android context to use to display the ad.  This must be an
	 * Activity context, typically.
	 * @param listener - the listener that will be notified when the ad is displayed or concluded.
	 * @return true if an ad was available for display, false otherwise.
	 */
	public static boolean displayInterstitial(Context context, final AdListener listener) {
		
		// This adapts the AdListener to a dialog listener. Session start is ignored, and
		// onAdFinished fires on finish.
		VoxelAppDialog.StateListener dialogListener = null;
		
		if (listener != null) {
		
			dialogListener = new VoxelAppDialog.StateListener(){

				@Override
				public void onSessionStarted() {
				}

				@Override
				public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int elapsedSeconds) {

					listener.onAdFinished();
					return false;
				}
			};
		}

		// onAdDisplayed is called only after the synchronous display succeeded.
		boolean isInterstitialDisplayed = displayInterstitial(context, dialogListener);
		if (isInterstitialDisplayed && (listener != null)) {
			listener.onAdDisplayed();
		}
		return isInterstitialDisplayed;
	}

	/**
	 * Displays an interstitial ad to the user.  By calling this method from your application,
	 * you take responsibility to ensure the ad is displayed only at a suitable lull in the user experience.
	 * <p>
	 * @param context - an Android context to use to display the ad.  This must be an
	 * Activity context, typically.
	 * @param listener - the StateListener that will be notified when the ad starts, ends, or fails.
	 * @return true if an ad was available for display, false otherwise.
	 */
	public static boolean displayInterstitial(Context context, VoxelAppDialog.StateListener listener) {

		if (checkInitialization() == false) {
			return false;
		}
		return displayInterstitial(context, adManager.getNextAd(), listener);
	}

	/**
	 * Displays an interstitial ad to the user.  By calling this method from your application,
	 * you take responsibility to ensure the ad is displayed only at a suitable lull in the user experience.
	 * <p>
	 * Use this method when you know what ad you want to display (at the server side).  
	 * The interstitial will display asynchronously once received from the Voxel servers.  
	 * See VoxelSDK.displayInterstitial for a synchronous version that
	 * displays only ads already fetched locally from the Voxel servers.
	 * <p>
	 * @param context - an Android context to use to display the ad.  This must be an
	 * Activity context, typically.
	 * @param campaignId - the campaign that you want to display
	 * @param listener - a callback for events that occur during the showing of the interstitial.
	 */
	public static void displayInterstitial(final Context context, final long campaignId, final VoxelAppDialog.StateListener listener) {
				
		if (checkInitialization() == false) {
			return;
		}
		
		adManager.fetch(campaignId, new AdManager.AdFetchListener() {
			
			@Override
			public void onAdFetched(CampaignInfo campaign) {
				// The fetch completes later, by which time the activity may already be finishing.
				// In that case nothing is shown.
				if (context instanceof Activity) {
					Activity activity = (Activity) context;
					if (activity.isFinishing()) {
						return;
					}
				}
				displayInterstitial(context, campaign, listener);
			}
		});
	}

	protected static boolean displayInterstitial(Context context, CampaignInfo campaign, VoxelAppDialog.StateListener listener) {

		if(checkInitialization() == false) {
			return false;
		}

		if(campaign == null) {
			return false;
		}

		try{

			// Static prerolls use their own view. Every other preroll type runs in a session
			// dialog.
			if (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
				VoxelStaticPreroll adView;
				try {
					adView = new VoxelStaticPreroll(context, campaign);
				} catch (FileNotFoundException e) {
					return false;
				}
				adView.setStateListener(listener);
				adView.show();

			} else {

				VoxelAppDialogImpl dialog = (VoxelAppDialogImpl) createSessionDialog(context, campaign.getCampaignId());
				dialog.setStateListener(listener);
				
				if (campaign.getPrerollType() == CampaignInfo.PrerollType.BLURRED_APP) {
					dialog.showBlurredPreroll(campaign);
				} else {
					dialog.show();
				}
			}
			
			// The ad is recorded as displayed only when showing it raised no BadTokenException.
			adManager.displayedAd(campaign);

		} catch(WindowManager.BadTokenException e){

			Log.e(TAG, "Could not display interstitial after parent activity is not active", e);
			return false;
		}

		return true;
	}

	/**
	 * Creates a VoxelAppDialog to perform interactive sessions in a modal dialog.
	 * @param context - context to use to create the dialog.
	 * @param campaignId - campaign id to display within this dialog.
	 * @return presented dialog.
	 */
	public static VoxelAppDialog createSessionDialog(Context context, long campaignId) {

		VoxelAppConfig appConfig = new VoxelAppConfig();
		appConfig.setCampaignId(campaignId);

		return createSessionDialog(context, appConfig);
	}

	/**
	 * Creates a VoxelAppDialog to perform interactive sessions in a modal dialog.
	 * @param context - context to use to create the dialog.
	 * @param appConfig - options to use when creating this session
	 * @return presented dialog.
	 */
	public static VoxelAppDialog createSessionDialog(Context context, VoxelAppConfig appConfig) {

		if(checkInitialization() == false) {
			return null;
		}

		VoxelAppDialogImpl voxelAppDialog = new VoxelAppDialogImpl(context);
		voxelAppDialog.setAppConfig(appConfig);
		
		return voxelAppDialog;
	}

	/**
	 * Returns null when the SDK is not initialized, so callers must check for null.
	 */
	protected static ApiClient getApiClient() {

		if(checkInitialization() == false) {
			return null;
		}

		return apiClient;
	}

	protected static ConnectionMonitor getConnectionMonitor() {
		return connectionMonitor;
	}

	public static AssetManager getAssetManager() {
		return assetManager;
	}

	protected static AdManager getAdManager() {
		return adManager;
	}

	protected static void reportEvent(final String event, final CampaignInfo campaignInfo) {
		reportEvent(event, campaignInfo, null);
	}

	protected static void reportEvent(final String event, final CampaignInfo campaignInfo, final Map<String, Object> properties) {

		final Map<String, Object> params = new HashMap<String, Object>();
		if (properties != null) {

			params.putAll(properties);
		}
		// The event, campaign_id and form_factor keys overwrite any keys of the same name in
		// properties.
		params.put("event", event);
		if (campaignInfo != null) {
			params.put("campaign_id", campaignInfo.getCampaignId());
		}
		params.put("form_factor", Config.getFormFactor());

		ReportEventTask reportEventTask = new ReportEventTask();
		reportEventTask.execute(params);
	}

	private static class ReportEventTask extends AsyncTask<Map<String, Object>, Void, Void> {

		@Override
		protected Void doInBackground(Map<String, Object>...args) {

			// This guards against an empty varargs call.
			if (args.length != 0) {

				Map<String, Object> params = args[0];
				VoxelSDK.getApiClient().reportEvent(params);
			}

			return null;
		}
	}
}
