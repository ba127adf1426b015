package com.belriza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

/**
 * Base class for the overlay views.
 * It handles creating the overlay as a modal view that has a full size, semi-transparent background.
 */
public class AppOverlayView extends LinearLayout {

    protected static final String DARK_STYLE = "dark";

    /**
     * The vertical linearlayout within the outer transparent container that causes all views defined by subclasses
     * to be arranged vertically.
     */
    protected LinearLayout mContainer;

    /** The CampaignInfo object representing the campaign this overlay should show */
    protected CampaignInfo mCampaignInfo;

    protected AppInfo mAppInfo;

    private DisplayMetrics mMetrics;

    public AppOverlayView(Context context) {
        super(context);
        // Only the constructor with a campaign is usable, because mCampaignInfo is needed for the
        // background and text colors.
        throw new IllegalArgumentException("not implemented");
    }

    public AppOverlayView(Context context, CampaignInfo campaign, AppInfo app) {
        super(context);
        mCampaignInfo = campaign;
        mAppInfo = app;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        setLayoutParams(params);
        setGravity(Gravity.CENTER);

        // Only the exact value "dark" selects the dark translucent background. Anything else,
        // including null, selects the light one.
        String overlayColor = DARK_STYLE.equals(mCampaignInfo.getPrerollOverlayStyle()) ? "#7F000000" : "#A5FFFFFF";
        setBackgroundColor(Color.parseColor(overlayColor));
    }

    /**
     * Create the views. Must be called from the constructor of the subclass, after calling the superclass constructor.
     */
    protected void createSubviews() {
        mContainer = new LinearLayout(getContext());
        mContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mContainer);
    }

    // Consume all touches so the overlay acts as a modal view
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super call still runs, so view state such as pressed is updated. Returning true
        // keeps touches from reaching views underneath.
        super.onTouchEvent(event);
        return true;
    }

    protected int dpToPixels(float dp) {
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }
        return (int)((dp)*mMetrics.density + 0.5f);
    }

    protected Drawable createButtonDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dpToPixels(3));
        gd.setColor(Color.parseColor("#DD6DCD50"));
        GradientDrawable gdPressed = new GradientDrawable();
        gdPressed.setCornerRadius(dpToPixels(3));
        gdPressed.setColor(Color.parseColor("#DD539440"));
        int[] state = {android.R.attr.state_pressed};
        drawable.addState(state, gdPressed);
        // The pressed state must be added before the wildcard. StateListDrawable picks the first
        // match, and the wildcard matches everything.
        drawable.addState(StateSet.WILD_CARD, gd);
        return drawable;
    }

    protected int getTextColor() {
        return DARK_STYLE.equals(mCampaignInfo.getPrerollOverlayStyle()) ? Color.WHITE : Color.BLACK;
    }
}
