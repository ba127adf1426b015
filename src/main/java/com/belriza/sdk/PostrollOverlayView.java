package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;
import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppOverlayView;
import com.belriza.util.RotationUtils;

import java.io.File;

/**
 * Provides an overlay that is shown when a postroll creative has finished playing. It
 * shows either a button or a timed message that completes the postroll.
 */
@TargetApi(8)
public class PostrollOverlayView extends AppOverlayView {
	protected final static String TAG = PostrollOverlayView.class.getSimpleName();

	// Completion interface.
	public interface CompletionListener {
		public void onPostrollCompleted();
	}

	private CompletionListener mListener;
	private boolean mLandscape;
	private int mUIRotation;           // Current device rotation.

	// Views...
	private TextView mHeading;
	private TextView mAppName;
	private ImageView mAppIcon;
    ProgressWheel mSpinner;
	private LinearLayout mSpinnerContainer;
	private TextView mMessage;
	private Button mButton;

	/**
	 * Unsupported constructor; always raises an exception.
	 * @param context
	 */
	public PostrollOverlayView(Context context) {
		super(context);

		// Only the campaign-aware constructor builds the subviews, so this one refuses to produce
		// a half-built overlay.
		throw new IllegalArgumentException("This constructor is not implemented");
	}

	/**
	 * Constructor for the PostrollOverlayView.
	 * @param context The supplied Context.
	 * @param info The campaign being displayed.
	 * @param app Information about the app associated with the campaign.
	 * @param land True if the Postroll should be rendered for a landscape view.
	 * @param rotation Current rotation of the device in degrees.
	 */
	public PostrollOverlayView(Context context, CampaignInfo info, AppInfo app, boolean land, int rotation) {
		super(context, info, app);

		// At 90 or 270 degrees the UI is turned a quarter turn, so the requested orientation is
		// flipped; e.g. land=true with rotation 90 lays out as portrait.
		mLandscape = (rotation == 0 || rotation == 180) ? land : !land;
		mUIRotation = rotation;
		createSubviews();
	}

	/**
	 * Installs a completion listener.
	 * @param listener
	 */
	public void setCompletionListener(CompletionListener listener) {
		mListener = listener;
	}

	@Override
	protected void createSubviews() {
		super.createSubviews();

		LinearLayout.LayoutParams lp;
		int containerWidth;
        int textItemMargin;
        int actionItemMargin;

        if(mLandscape) {
            containerWidth = dpToPixels(350);        // Fixed width for landscape.
            textItemMargin = dpToPixels(15);
            actionItemMargin = dpToPixels(30);
        } else {
            containerWidth = dpToPixels(300);        // Fixed width for portrait.
            textItemMargin = dpToPixels(20);
            actionItemMargin = dpToPixels(40);
        }

		// -- CONTAINER --
	    lp = new LinearLayout.LayoutParams(containerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		mContainer.setLayoutParams(lp);
		mContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mContainer.setClipChildren(false);

		mHeading = new TextView(getContext());
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		mHeading.setLayoutParams(lp);
		mHeading.setTextColor(getTextColor());
		mHeading.setTextSize(19);
		mHeading.setText("Thanks for playing");
		mContainer.addView(mHeading);

		mAppName = new TextView(getContext());
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = textItemMargin;
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		mAppName.setLayoutParams(lp);
		mAppName.setTextColor(getTextColor());
		mAppName.setTextSize(19);
		mAppName.setTypeface(Typeface.DEFAULT_BOLD);
		mAppName.setText(mAppInfo.getName());
		mContainer.addView(mAppName);

		mAppIcon = new ImageView(getContext());
		int iconSize = dpToPixels(70);
		lp = new LinearLayout.LayoutParams(iconSize, iconSize);
		lp.topMargin = textItemMargin;
		lp.bottomMargin = actionItemMargin;
		mAppIcon.setLayoutParams(lp);
		mAppIcon.setScaleType(ScaleType.FIT_CENTER);
		AppIcon icon = mAppInfo.getIcon();
		// Without an icon asset the icon view is left out entirely rather than showing an empty
		// gap; an uncached file still adds a blank view.
		if ( icon != null ) {
			File cachedFile = VoxelSDK.getAssetManager()
					.getCachedFile(icon.getAssetKey());
			if (cachedFile != null) {
				BitmapDrawable bm = new BitmapDrawable(getContext()
						.getResources(), cachedFile.getAbsolutePath());
				mAppIcon.setImageDrawable(bm);
			}
			mContainer.addView(mAppIcon);
		}
        // Two supported types of postroll overlay: a button, or a timed message.
        CampaignInfo.PostrollType type = mCampaignInfo.getPostrollType();
        if(type == CampaignInfo.PostrollType.TIMER) {
            // A LinearLayout container for the Google Play icon and text...
            mSpinnerContainer = new LinearLayout(getContext());
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mSpinnerContainer.setLayoutParams(lp);
            mSpinnerContainer.setOrientation(LinearLayout.HORIZONTAL);
            mSpinnerContainer.setGravity(Gravity.CENTER_VERTICAL);

            // Add the googleplay icon to the container...
            ImageView gPlayIcon = new ImageView(getContext());
            int imageSize = dpToPixels(25);
            lp = new LinearLayout.LayoutParams(imageSize, imageSize);
            gPlayIcon.setLayoutParams(lp);
            File cachedFile = VoxelSDK.getAssetManager().getCachedFile(StaticAsset.GOOGLE_PLAY_ICON.getAssetKey());
            if(cachedFile != null) {
                BitmapDrawable bm = new BitmapDrawable(getContext().getResources(), cachedFile.getAbsolutePath());
                gPlayIcon.setImageDrawable(bm);
            }
            gPlayIcon.setScaleType(ScaleType.FIT_CENTER);
            mSpinnerContainer.addView(gPlayIcon);

            // Add the text portion..
            mMessage = new TextView(getContext());
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dpToPixels(8);
            // The weight lets the message take the leftover width beside the fixed 25dp icon.
            lp.weight = 2.0f;
            mMessage.setLayoutParams(lp);
            mMessage.setTextColor(getTextColor());
            mMessage.setTextSize(19);
            mMessage.setText(mCampaignInfo.getPostrollOverlayText());     // use the configured text!
            mSpinnerContainer.addView(mMessage);

            // Kick off the timer...
            startTimer();
            // Add everything to the container
            mContainer.addView(mSpinnerContainer);
        }
        else {
            mButton = new Button(getContext());
            lp = new LinearLayout.LayoutParams(dpToPixels(200), LinearLayout.LayoutParams.WRAP_CONTENT);
            mButton.setLayoutParams(lp);
            mButton.setBackgroundDrawable(createButtonDrawable());
            mButton.setTextColor(Color.WHITE);
            mButton.setText(mCampaignInfo.getPostrollOverlayText());        // use the configured text!
            mButton.setTextSize(18);
            mButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchCompletion();
                }
            });

            mContainer.addView(mButton);
        }

		// For tappable creatives a tap anywhere on the overlay also completes the postroll.
		if (mCampaignInfo.isTappableCreative()) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchCompletion();
				}
			});
		}

		// ROTATION...
		RotationUtils.applyRotation(mContainer, mUIRotation);
	}

    // Timer to monitor for viewing completion....
    protected void startTimer() {
        // The duration is taken in seconds; e.g. 5 posts completion after 5000 ms. The runnable is
        // never cancelled here, so clearing the listener is what keeps it from firing twice.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchCompletion();       // End viewing.
            }
        }, (mCampaignInfo.getPostrollOverlayDuration() * 1000));
    }

	/**
	 * Clears the listener after the first call, so a timer expiry, a button release and a view tap
	 * together still report completion once.
	 */
	protected void dispatchCompletion() {
		if (mListener != null) {
			mListener.onPostrollCompleted();
		}
		mListener = null;
	}

	/**
	 * The Button in this view is rotated so clicking it won't be detected properly since Android is
	 * unaware of the view's rotation. We'll work around that issue here since we have an idea how
	 * the view has been rotated. Basically, we'll examine the touch event and determine if it hits
	 * the button.
	 * @param event The touch event.
	 * @return True as input is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		// For non-rotated views, our events will be consumed by any button needing them.
		if ( mUIRotation != 0 && mButton != null ) {
			int[] mappedButtonBounds = new int[2];
			mButton.getLocationOnScreen(mappedButtonBounds);

			// Get touch location relative to this view.
			int[] point = new int[] {(int) event.getRawX(), (int) event.getRawY()};
			// Maps the raw screen touch back into the unrotated frame so it can be compared with
			// the button's unrotated screen bounds.
			translatePoint(point);

			// Check if it's inside the button...
			if ( point[0] > mappedButtonBounds[0] && point[1] > mappedButtonBounds[1]
					&& point[0] < mappedButtonBounds[0] + mButton.getWidth()
					&& point[1] < mappedButtonBounds[1] + mButton.getHeight() ) {
				if ( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
					mButton.setPressed(true);
				} else if ( event.getActionMasked() == MotionEvent.ACTION_UP ) {
					mButton.setPressed(false);

					// Treat the release as a button click.
					dispatchCompletion();
				}
			}
		}

		// Always consumes the touch, so events never reach views underneath the overlay.
		return true;
	}

	/**
	 * Translates a touch point to scene-space given the current device orientation.
	 * @param point Expected to a two element array of the touch point, which will be translated
	 *              by this call.
	 */
	protected void translatePoint(int[] point) {
		int[] myBounds = new int[2];
		getLocationOnScreen(myBounds);

		// Offset for this view.
		point[0] -= myBounds[0];
		point[1] -= myBounds[1];

		// Translate
		if ( mUIRotation > 0 ) {
			// Rotates by the negated angle to undo the applied rotation; e.g. 90 becomes -90,
			// normalized before use.
			float translationAngle = RotationUtils.normalizeDegrees(0 - mUIRotation);
			int viewCenterX = getWidth() / 2;
			int viewCenterY = getHeight() / 2;

			float angleRadians = (float) (translationAngle * Math.PI / 180);
			float sn = (float) Math.sin(angleRadians);
			float cs = (float) Math.cos(angleRadians);

			point[0] -= viewCenterX;
			point[1] -= viewCenterY;

			// Rotation shift
			float rotx = (point[0] * cs) - (point[1] * sn);
			float roty = (point[1] * cs) + (point[0] * sn);

			// The cast truncates toward zero, so results can drift by up to a pixel.
			point[0] = (int) rotx + viewCenterX;
			point[1] = (int) roty + viewCenterY;
		}

		point[0] += myBounds[0];
		point[1] += myBounds[1];
	}
}
