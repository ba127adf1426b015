/*
 * A modal dialog that hosts an AppDialogView with an embedded voxel view and runs an ad session
 * through SessionListener callbacks. show() or showBlurredPreroll starts the voxel view.
 * onSessionStarted then stores the app and campaign info, resizes the window to the app's aspect
 * ratio, and either starts the session or waits for the preroll button. startSession runs an
 * AdTimer countdown that drives the progress bar; when it ends, the dialog stops at once or shows
 * a postroll overlay first. The close button, install button, back key and timer all call
 * stopWithReason, which records mReason; onSessionFinished reads it to report events, notify the
 * listener, dismiss, and possibly open the store.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.AppDialogView;

import java.util.HashMap;
import java.util.Map;

@TargetApi(value = Build.VERSION_CODES.ECLAIR)
public class VoxelAppDialogImpl extends Dialog implements SessionListener, VoxelAppDialog {

	public static final String TAG = VoxelAppDialogImpl.class.getSimpleName();
	/**
	 * Written by stopWithReason and read by onSessionFinished, where a null value is treated as
	 * INSTALL_REQUESTED.
	 */
	private VoxelAppDialog.FinishReason mReason;
	private VoxelAppDialog.StateListener mStateListener;

	private AppDialogView mAppView;
	private AppInfo mAppInfo;
	private CampaignInfo mCampaignInfo;

	PrerollOverlayView mPrerollOverlay;
	private AdTimer mAdTimer;

	/**
	 * Posted by configureCloseButtonWithDelay and removed before each new post and in
	 * cleanupDialog, so an older post cannot reveal the button after a dismiss or against a newer
	 * delay.
	 */
	private Runnable mDelayEnableCloseRunnable = new Runnable() {
		@Override
         public void run() {
         	mAppView.getCloseButton().setVisibility(View.VISIBLE);
         }
	};
	private RelativeLayout mBackgroundView;
	/**
	 * Fixed once at construction; it picks the size multipliers in configureViews, the
	 * width/height swap in updateViewSize and the store button rules in startSession.
	 */
	private boolean mLandscape;

	private boolean mBlurredPreroll = false;
	/**
	 * Makes startSession run at most once, and tells stopWithReason whether a blurred preroll was
	 * closed before playback began.
	 */
	private boolean mSessionStarted = false;

	public VoxelAppDialogImpl(Context outerContext) {
		super(outerContext);
		
		// Window features must be requested before setContentView, otherwise Android throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The translucent backdrop is drawn by the window itself, so the system dim behind the
		// dialog is cleared.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#A0000000")));
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCanceledOnTouchOutside(false);

		Rect visible = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);

		// A visible frame of 1920x1080 gives landscape; 1080x1920 gives portrait.
		mLandscape = visible.width() > visible.height();
		mAppView = new AppDialogView(outerContext, mLandscape);
		mAppView.getCloseButton().setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
	            stopWithReason(FinishReason.USER_CLOSED);
            }
		});
		mAppView.getInstallButton().setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				stopWithReason(FinishReason.INSTALL_REQUESTED);
            }
		});
		mAppView.getVoxelView().addSessionListener(this);

		mBackgroundView = new RelativeLayout(getContext()); 
		mBackgroundView.setGravity(Gravity.CENTER);
		mBackgroundView.addView(mAppView);

		// The layout will only be proper once this is called. Note that because this
		// is a dialog, it's root view is the window decor, and changes to that
		// should be done here as well
		configureViews();
		setContentView(mBackgroundView);
	}
	
	@Override
	public void setAppConfig(int campaignId) {
		mAppView.getVoxelView().setAppConfig(campaignId);
	}

	@Override
	public void setAppConfig(VoxelAppConfig appConfig) {
		mAppView.getVoxelView().setAppConfig(appConfig);
	}

	@Override
	public void setStateListener(StateListener listener) {
		mStateListener = listener;
	}

	@Override
	public void show() {
		// Blur is only on after showBlurredPreroll, so a plain show() starts the view unblurred.
		mAppView.getVoxelView().setBlurEnabled(mBlurredPreroll);
		mAppView.getVoxelView().start();
		super.show();
	}

	// ----------------------------------------------------------------------
	
	@Override
	public void onBackPressed() {
		// The default handling cancels the dialog; the stop reason is still recorded as a user
		// close.
		super.onBackPressed();
		stopWithReason(FinishReason.USER_CLOSED);
	}

	public void showBlurredPreroll(CampaignInfo info) {
		mBlurredPreroll = true;
		mCampaignInfo = info;
		mPrerollOverlay = new PrerollOverlayView(getContext(), mCampaignInfo, mLandscape);
		mPrerollOverlay.setOnButtonClickedListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing the preroll button removes the overlay, starts the real session and
				// reports will_play.
				mAppView.getVoxelView().removeView(mPrerollOverlay);
				startSession();
				VoxelSDK.reportEvent("will_play", mCampaignInfo);
			}
		});
		// The preroll's audio setting holds until startSession turns audio on.
		mAppView.getVoxelView().setAudioEnabled(mCampaignInfo.getPrerollAudioEnabled());
		mAppView.getVoxelView().addView(mPrerollOverlay);
		show();
	}

	private void configureViews() {
		Rect visible = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);

		// For a landscape frame of 1920x1080: maxWidth = (int)(1920*0.92) = 1766 and maxHeight =
		// (int)(1080*0.8) = 864.
		float multX = mLandscape ? 0.92f : 0.8f;
		float multY = mLandscape ? 0.8f : 0.92f;
		int maxWidth = (int)(visible.width() * multX);
		int maxHeight = (int)(visible.height() * multY);

		WindowManager.LayoutParams paramsIn = getWindow().getAttributes();
		WindowManager.LayoutParams paramsOut = new WindowManager.LayoutParams();
		paramsOut.copyFrom(paramsIn);
		paramsOut.width = visible.width();
		paramsOut.height = visible.height();
		// This replaces the flags copied from paramsIn instead of adding to them.
		paramsOut.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		getWindow().setAttributes(paramsOut);
		getWindow().setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams paramsLayout = new RelativeLayout.LayoutParams(maxWidth, maxHeight);
		mAppView.setLayoutParams(paramsLayout);
	}

	private void updateViewSize(int width, int height) {
		// Example: app 480x800 gives aspect 0.6; a 700x1000 voxel view gives controlAspect 0.7, so
		// controlWidth becomes 600. With a 100px portrait top bar, the dialog is 600x1100.
		double aspect = width * 1.0 / height;

		VoxelAppView voxelView = mAppView.getVoxelView();
		// since we orient the control, the aspect ratio should be read as the opposite of what it says
		int controlWidth = Math.min(voxelView.getWidth(), voxelView.getHeight());
		int controlHeight = Math.max(voxelView.getWidth(), voxelView.getHeight());
		double controlAspect = controlWidth * 1.0 / controlHeight;
		// The control shrinks along one axis so the app's aspect ratio fits inside the current
		// control size.
		if (aspect < controlAspect) {
			controlWidth = (int)(controlHeight * aspect);
		} else {
			controlHeight = (int)(controlWidth / aspect);
		}

		int topbarOffset = mLandscape ? mAppView.getTopBar().getWidth() : mAppView.getTopBar().getHeight();
		int dialogWidth = controlWidth; 
		int dialogHeight = controlHeight + topbarOffset;
		
		ViewGroup.LayoutParams appViewParams = mAppView.getLayoutParams();
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		if (mLandscape) {
			// when rotated landscape, the width of the screen 
			// is actually the height of the dialog 
			windowParams.width = dialogHeight;
			appViewParams.width = dialogHeight;

			windowParams.height = dialogWidth;
			appViewParams.height = dialogWidth;
		} else {
			windowParams.width = dialogWidth;
			appViewParams.width = dialogWidth;

			windowParams.height = dialogHeight;
			appViewParams.height = dialogHeight;
		}
		getWindow().setAttributes(windowParams);
		mAppView.setLayoutParams(appViewParams);
	}

	protected void startSession() {
		// Nothing happens without campaign info or if the session has already started.
		if ((mCampaignInfo == null) || mSessionStarted) {
			return;
		}

		mSessionStarted = true;
		mAppView.getVoxelView().setBlurEnabled(false);
		mAppView.getVoxelView().setAudioEnabled(true);

		// A zero duration hides the progress bar and starts no timer. Otherwise the duration, in
		// seconds, becomes milliseconds (30 gives 30000) with 100 ms ticks.
		if (mCampaignInfo.getDuration() == 0) {
			mAppView.getProgressContainer().setVisibility(View.GONE);
		} else {
			mAppView.setProgress(0.0f, Integer.toString(mCampaignInfo.getDuration()));
			mAppView.getProgressContainer().setVisibility(View.VISIBLE);
			mAdTimer = new AdTimer(mCampaignInfo.getDuration() * 1000, 100);
			mAdTimer.start();
		}
		configureCloseButtonWithDelay(mCampaignInfo.getCloseDelay());

		if (mCampaignInfo.shouldDisplayStoreButton()) {
			mAppView.getInstallButton().setVisibility(View.VISIBLE);
		}
		
		// A negative close delay keeps the close button hidden for the whole session, so the store
		// button is pinned to a parent edge instead.
		if (mCampaignInfo.getCloseDelay() < 0 && mCampaignInfo.shouldDisplayStoreButton()) {
			Button storeButton = mAppView.getInstallButton();
			RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) storeButton.getLayoutParams();
			if (mLandscape) {
				buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			} else {
				buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			storeButton.setLayoutParams(buttonParams);
		}

		// The top bar and buttons follow the rotation the voxel view reports for its control.
		int desiredRotation = mAppView.getVoxelView().getControlRotation();
		mAppView.setUIRotation(desiredRotation);
	}

	private void configureCloseButtonWithDelay(int delay) {
		mAppView.removeCallbacks(mDelayEnableCloseRunnable);
		// A delay of 0 shows the button now; a positive delay shows it after that many seconds; a
		// negative delay keeps it hidden.
		if (delay == 0) {
			mAppView.getCloseButton().setVisibility(View.VISIBLE);
		} else if (delay > 0) {
			mAppView.getCloseButton().setVisibility(View.GONE);
			mAppView.postDelayed(mDelayEnableCloseRunnable, delay * 1000);
		} else {
			mAppView.getCloseButton().setVisibility(View.GONE);
		}
	}

	// ----------------------------------------------------------------------

	private void launchAppStore() {
		// The URL is chosen in this order: the campaign's non-empty success URL, then a market
		// link for the campaign's store id, then a market link for the app's bundle id.
		if (mAppInfo == null) {
			return;
		}
		
		try {
			String url = null; // url to launch
			if (mCampaignInfo != null) {
				if (mCampaignInfo.getSuccessURL() != null && mCampaignInfo.getSuccessURL().length() > 0) {
					url = mCampaignInfo.getSuccessURL();
				} else if (mCampaignInfo.getStoreId() != null) {
					url = "market://details?id=" + mCampaignInfo.getStoreId();
				}
			}
			if (url == null) {
				url = "market://details?id=" + mAppInfo.getBundleId();
			}

			Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			storeIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			getContext().startActivity(storeIntent);
		} catch (ActivityNotFoundException e) {
			// nothing can handle the url; ignored
		}
	}
	
	protected void stopWithReason(FinishReason reason) {
		// Cancelling the timer keeps onFinish from firing again after a stop.
		if (mAdTimer != null) {
			mAdTimer.cancel();
		}
		Log.i(TAG, "Stopping session for reason: " + reason);
		mReason = reason;
		mAppView.getVoxelView().stop();
		
		// will_not_play is reported only when a blurred preroll closes before startSession ran.
		if (mBlurredPreroll && !mSessionStarted) {
			VoxelSDK.reportEvent("will_not_play", mCampaignInfo);
		}
	}
	
	protected void cleanupDialog() {
		mAppView.removeCallbacks(mDelayEnableCloseRunnable);
		// dismiss is only attempted while showing, and an IllegalArgumentException from it is
		// logged and swallowed.
		if (isShowing()) {
			try {
				dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Exception during dismiss", e);
			}
		}
	}

	// ----------------------------------------------------------------------
	
	@Override
	public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
		// The listener is told before appInfo and campaignInfo are stored here.
		if (mStateListener != null){
			mStateListener.onSessionStarted();
		}
		mAppInfo = appInfo;
		mCampaignInfo = campaignInfo;
		updateViewSize(appInfo.getWidth(), appInfo.getHeight());

		// reconfigure close delay if blurred preroll is showing
		if (mBlurredPreroll) {
			// While the preroll is up, its own close delay applies; startSession later replaces it
			// with the session close delay.
			configureCloseButtonWithDelay(mCampaignInfo.getPrerollCloseDelay());
		} else {
			startSession();
		}
	}

	@Override
	public void onSessionFailed(int errorCode, String errorMessage) {
		if (mStateListener != null){
			// Failures report a duration of 0 and never reach the store launch.
			mStateListener.onSessionFinished(FinishReason.FAILED, 0);
		}
		cleanupDialog();
	}

	@Override
	public void onSessionFinished(int duration) {
		if (mReason == null) {
			mReason = FinishReason.INSTALL_REQUESTED;
		}

		// isHandled stays false when no listener is set, which lets the store launch below run.
		boolean isHandled = false;
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("duration", duration);
		info.put("reason", mReason.toString());
		mAppView.getVoxelView().logSessionEvent(String.format("session finished after %d with %s", duration, mReason.toString()));
		VoxelSDK.reportEvent("play_finished", mCampaignInfo, info);

		if (mStateListener != null) {
			isHandled = mStateListener.onSessionFinished(mReason, duration);
		}
		cleanupDialog();

		// Any reason other than a user close reports show_app_store, even when the listener
		// handled it. Only a listener returning false (or no listener) opens the store.
		if (mReason != FinishReason.USER_CLOSED) {
			VoxelSDK.reportEvent("show_app_store", mCampaignInfo, info);
		}

		if (!isHandled && mReason != FinishReason.USER_CLOSED) {
			launchAppStore();
		}
	}

	// ----------------------------------------------------------------------

	protected class AdTimer extends CountDownTimer {
		/**
		 * Total milliseconds, kept so updateTimer can work out the fraction elapsed.
		 */
		private long duration;

		public AdTimer(long duration, long step) {
			super(duration, step);
			this.duration = duration;
		}

		@Override
		public void onFinish() {
			updateTimer(0);
			CampaignInfo.PostrollType postrollType = mCampaignInfo.getPostrollType();
			// With no postroll, the stop happens at once. Otherwise a blurred postroll overlay is
			// shown, and the stop waits for its completion callback.
			if (postrollType.equals(CampaignInfo.PostrollType.NONE) || mAppInfo == null || mCampaignInfo == null) {
				stopWithReason(FinishReason.TIMER_FINISHED);
			} else {
				PostrollOverlayView postOverlay = new PostrollOverlayView(getContext(), mCampaignInfo, mAppInfo, mLandscape, mAppView.getVoxelView().getControlRotation());
				PostrollOverlayView.CompletionListener completionListener = new PostrollOverlayView.CompletionListener() {
					@Override public void onPostrollCompleted() {
						stopWithReason(FinishReason.TIMER_FINISHED);
					}
				};
				postOverlay.setCompletionListener(completionListener);
				mAppView.getVoxelView().setBlurEnabled(true);
				mAppView.getVoxelView().addView(postOverlay);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			updateTimer(millisUntilFinished);
		}

		public void updateTimer(long millisUntilFinished) {
			// Example: 12450 ms left of 30000 gives the label "12" (12.45 rounded) and progress
			// (30000-12450)/30000 = 0.585.
			int seconds = (int) Math.round((millisUntilFinished * 0.001));
			mAppView.setProgress((duration - millisUntilFinished) * 1.0f / this.duration, Integer.toString(seconds));
		}
	}
}
