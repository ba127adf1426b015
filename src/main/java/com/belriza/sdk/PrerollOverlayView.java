package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppOverlayView;

import java.io.File;

/**
 * Provides an overlay that is shown when a preroll ad creative is being
 * displayed. The overlay includes a brief description of the creative and a
 * button that can be used to proceed with the playback of the intended media.
 * 
 */
@TargetApi(5)
public class PrerollOverlayView extends AppOverlayView {
	// View ids...
	private final static int APP_ICON_ID = 1;
	private final static int APP_NAME_ID = 2;

	// UI Constants.
	private static final int ICON_SIZE = 80;		// dp's

	// Views...
	private RelativeLayout mTopRow;
	private ImageView mAppIcon;
	private TextView mAppName;
	private TextView mDescription;
	private Button mButton;

	private boolean mLandscape;
	
	/**
	 * Constructor for the PrerollOverlayView.
	 * 
	 * @param context
	 *            The supplied Context.
	 * @param info
	 *            The campaign being displayed.
	 * @param land
	 *            Landscape, if true, portrait mode if false.
	 */
	public PrerollOverlayView(Context context, CampaignInfo info, boolean land) {
		super(context, info, info.getAppInfo());

		mLandscape = land;		
		createSubviews();
	}

	/**
	 * Assigns the click listener to the View's embedded button, and to the
	 * whole View when the creative is tappable.
	 * 
	 * @param listener
	 *            The specified OnClickListener.
	 */
	public void setOnButtonClickedListener(View.OnClickListener listener) {
		// Must be called after construction, since mButton is created in createSubviews.
		mButton.setOnClickListener(listener);

		if (mCampaignInfo.isTappableCreative()) {
			// The same listener also covers the whole view, so a tap anywhere acts like the
			// button.
			setOnClickListener(listener);
		}
	}

	/**
	 * Builds the icon, name, description and button views and lays them out
	 * for the current orientation.
	 */
	@Override
	protected void createSubviews() {
		super.createSubviews();

		mTopRow = new RelativeLayout(getContext());
		AppIcon icon = null;
		String appName = null;
		// mAppInfo may be null here; the icon and name then stay empty instead of failing.
		if ( mAppInfo != null ) {
			icon = mAppInfo.getIcon();
			appName = mAppInfo.getName();
		}
		mAppIcon = new ImageView(getContext());
		// These ids are what the RelativeLayout RIGHT_OF and BELOW rules refer to, so they must
		// stay distinct.
		mAppIcon.setId(APP_ICON_ID);
		mAppIcon.setScaleType(ScaleType.FIT_CENTER);

		if ( icon != null ) {
			File cachedFile = VoxelSDK.getAssetManager().getCachedFile(icon.getAssetKey());
			if ( cachedFile != null ) {
		        BitmapDrawable bm = new BitmapDrawable(getContext().getResources(),
		        		cachedFile.getAbsolutePath());
		        mAppIcon.setImageDrawable(bm);
			}
		}

		mAppName = new TextView(getContext());
		mAppName.setId(APP_NAME_ID);
		mAppName.setText(appName);
		mAppName.setTextSize(19);
		mAppName.setTextColor(getTextColor());
		mAppName.setTypeface(Typeface.DEFAULT_BOLD);

		mDescription = new TextView(getContext());
		mDescription.setText(mCampaignInfo.getPrerollDescription());
		mDescription.setTextSize(15);
		mDescription.setTextColor(getTextColor());
		mDescription.setLineSpacing(0, 1.2f);
		// Two fixed lines keep the layout height stable whatever the description length.
		mDescription.setLines(2);

		mButton = new Button(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dpToPixels(15);
		mButton.setLayoutParams(lp);
		mButton.setText(mCampaignInfo.getPrerollButtonText());
		mButton.setTextColor(Color.WHITE);
		mButton.setTextSize(16);
		mButton.setBackgroundDrawable(createButtonDrawable());

		// The layout params have to be chosen before the views are added below.
		if (mLandscape) {
			configureLandscape();
		} else {
			configurePortrait();
		}

		mContainer.addView(mTopRow);
		mTopRow.addView(mAppIcon);
		mTopRow.addView(mAppName);
		mTopRow.addView(mDescription);

		mContainer.addView(mButton);
	}

	private void configureLandscape() {
		LinearLayout.LayoutParams lp;

		// Main container wraps its content
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = dpToPixels(12);
		// The bottom gets half padding, e.g. 12dp at the sides and top but 6dp below.
		mContainer.setPadding(padding, padding, padding, padding / 2);
		mContainer.setLayoutParams(lp);

		// Top row is a relative layout that doesn't fill the parent
		lp = new LinearLayout.LayoutParams(dpToPixels(300), LinearLayout.LayoutParams.WRAP_CONTENT);
		// Keeps the row at least 280dp wide even when its content is narrow.
		mTopRow.setMinimumWidth(dpToPixels(280));
		mTopRow.setLayoutParams(lp);

		// The app icon
		int size = dpToPixels(ICON_SIZE);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(size, size);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.rightMargin = dpToPixels(15);
		mAppIcon.setLayoutParams(rlp);

		// App name view, right of the icon and at the top
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Sits beside the icon; the icon's 15dp right margin sets the gap between them.
		rlp.addRule(RelativeLayout.RIGHT_OF, APP_ICON_ID);
		rlp.bottomMargin = dpToPixels(5);
		mAppName.setLayoutParams(rlp);

		// Description, below the mAppName
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.RIGHT_OF, APP_ICON_ID);
		rlp.addRule(RelativeLayout.BELOW, APP_NAME_ID);
		rlp.bottomMargin = dpToPixels(10);
		mDescription.setLayoutParams(rlp);
	}

	private void configurePortrait() {
		LinearLayout.LayoutParams lp;

		// Main container fills the width
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = dpToPixels(30);
		mContainer.setPadding(padding, padding, padding, padding);
		mContainer.setLayoutParams(lp);

		// Top row is centered and fills the parent
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mTopRow.setMinimumWidth(dpToPixels(280));
		mTopRow.setLayoutParams(lp);
		mTopRow.setGravity(Gravity.CENTER_HORIZONTAL);

		// The app icon
		int size = dpToPixels(ICON_SIZE);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(size, size);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.bottomMargin = dpToPixels(15);
		mAppIcon.setLayoutParams(rlp);

		// App name view, below icon, centered.
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Stacks below the centered icon instead of beside it as in landscape.
		rlp.addRule(RelativeLayout.BELOW, APP_ICON_ID);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.bottomMargin = dpToPixels(5);
		mAppName.setLayoutParams(rlp);
		mAppName.setGravity(Gravity.CENTER_HORIZONTAL);

		// Description, below the mAppName
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.BELOW, APP_NAME_ID);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.bottomMargin = dpToPixels(10);
		mDescription.setLayoutParams(rlp);
		mDescription.setGravity(Gravity.CENTER_HORIZONTAL);
	}
}
