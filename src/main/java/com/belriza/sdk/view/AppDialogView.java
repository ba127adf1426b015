/*
 * Builds a player layout in which a dark bar of fixed thickness sits beside a VoxelAppView that
 * takes all remaining space. In landscape the bar is a vertical strip on the left of a horizontal
 * layout, and in portrait it is a strip above the view. The bar holds a progress wheel with
 * centred text, an install button and a close button, all created GONE and exposed through getters
 * so other code can show and wire them. setUIRotation stores a rotation in degrees and rotates the
 * bar controls; setProgress and setOverlayText reapply it so later updates stay rotated. The
 * overlay text is a translucent band inside the app view that rotateTextOverlay repositions and
 * pivots for each rotation.
 */
package com.belriza.sdk.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;
import com.belriza.sdk.StaticAsset;
import com.belriza.sdk.VoxelAppView;
import com.belriza.sdk.VoxelSDK;
import com.belriza.util.RotationUtils;

import java.io.File;

@TargetApi(5)
public class AppDialogView extends LinearLayout {

    protected final static String TAG = AppDialogView.class.getSimpleName();

    /**
     * Height of the overlay band in dp, converted in both createSubviews and rotateTextOverlay so
     * the two agree.
     */
    private final static int OVERLAY_HEIGHT = 30;

    private DisplayMetrics mMetrics;

    /**
     * Fixed at construction; createSubviews uses it to choose the layout direction and where each
     * bar control goes, so changing it afterwards does not move views that already exist.
     */
    protected boolean mLandscape;

    /**
     * Rotation in degrees; rotateTextOverlay places the band only for 0, 90, 180 and 270, and any
     * other value adds no placement rules and keeps a pivot at the left edge.
     */
    private int mUIRotation;

    private RelativeLayout mTopBar;

    private FrameLayout mProgressContainer;
    private ProgressWheel mProgressWheel;
    private TextView mProgressText;

    private Button mInstallButton;

    private Button mCloseButton;

    private VoxelAppView mVoxelView;

    private TextView mTextOverlay;

    public AppDialogView(Context context) {
        this(context, false);
    }

    public AppDialogView(Context context, boolean isLandscape) {
        super(context);
        mLandscape = isLandscape;
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initialisers.
        createSubviews();
    }

    protected void createSubviews() {
        setOrientation(mLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // Top bar
        mTopBar = new RelativeLayout(getContext());
        // The 32 dp thickness is used as the width in landscape and as the height in portrait,
        // while the other dimension fills the parent.
        int height = dpToPixels(32.0f);
        int width = mLandscape ? height : LayoutParams.FILL_PARENT;
        height = mLandscape ? LayoutParams.FILL_PARENT : height;
        int topBarPadding = dpToPixels(4.0f);

        LayoutParams topBarParams = new LayoutParams(width, height);
        // A weight of 0 keeps the bar at its fixed thickness while the weighted app view takes the
        // leftover space.
        topBarParams.weight = 0;
        mTopBar.setLayoutParams(topBarParams);
        // Padding goes on the bar's two short ends, along its long axis.
        if (mLandscape) {
            mTopBar.setPadding(0, topBarPadding, 0, topBarPadding);
        } else {
            mTopBar.setPadding(topBarPadding, 0, topBarPadding, 0);
        }
        mTopBar.setBackgroundColor(Color.parseColor("#393939"));
        addView(mTopBar);

        // Progress container
        mProgressContainer = new FrameLayout(getContext());
        RelativeLayout.LayoutParams containerparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // In landscape the progress sits centred at the bottom of the strip, and in portrait at
        // its left end, which is the end opposite the close button.
        if (mLandscape) {
            containerparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            containerparams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        } else {
            containerparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            containerparams.addRule(RelativeLayout.CENTER_VERTICAL);

        }
        mProgressContainer.setLayoutParams(containerparams);
        // Hidden until the caller shows it through getProgressContainer.
        mProgressContainer.setVisibility(View.GONE);
        mTopBar.addView(mProgressContainer);

        // Progress container holds both the progress circle and the text on top
        mProgressWheel = new ProgressWheel(getContext());
        int pwSize = dpToPixels(32);
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(pwSize, pwSize);
        lparams.gravity = Gravity.CENTER;
        mProgressWheel.setLayoutParams(lparams);
        mProgressWheel.setBarLength(dpToPixels(1));
        mProgressWheel.setBarColor(Color.parseColor("#00A5DD"));
        mProgressWheel.setBarWidth(dpToPixels(2));
        mProgressWheel.setRimWidth(dpToPixels(1));
        mProgressWheel.setRimColor(Color.parseColor("#393939"));

        mProgressText = new TextView(getContext());
        FrameLayout.LayoutParams textlparams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textlparams.gravity = Gravity.CENTER;
        mProgressText.setLayoutParams(textlparams);
        mProgressText.setTextColor(Color.parseColor("#FFFFFF"));
        mProgressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

        mProgressContainer.addView(mProgressWheel);
        mProgressContainer.addView(mProgressText);

        // Install button
        mInstallButton = new Button(getContext());
        int ibheight = dpToPixels(22);
        RelativeLayout.LayoutParams btnlparams = new RelativeLayout.LayoutParams(ibheight, ibheight);
        // Centred in the bar, between the progress indicator and the close button.
        btnlparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mInstallButton.setLayoutParams(btnlparams);
        mInstallButton.setVisibility(View.GONE);
        mInstallButton.setGravity(Gravity.CENTER);

        File playCache = VoxelSDK.getAssetManager().getCachedFile(StaticAsset.GOOGLE_PLAY_ICON.getAssetKey());
        // If the icon is not cached, the button keeps its default background.
        if (playCache != null) {
            Drawable drawable = new BitmapDrawable(getContext().getResources(), playCache.getAbsolutePath());
            mInstallButton.setBackgroundDrawable(drawable);
        }

        mTopBar.addView(mInstallButton);


        // Close button
        mCloseButton = new Button(getContext());
        height = dpToPixels(25);
        btnlparams = new RelativeLayout.LayoutParams(height, height);
        // In landscape the close button sits at the top of the vertical strip, and in portrait at
        // the right end of the horizontal bar.
        if (mLandscape) {
            btnlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            btnlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            btnlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btnlparams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        mCloseButton.setLayoutParams(btnlparams);
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setGravity(Gravity.CENTER);
        mCloseButton.setPadding(0, 0, 0, 0);

        File closeCache = VoxelSDK.getAssetManager().getCachedFile(StaticAsset.DIALOG_CLOSE_BUTTON.getAssetKey());
        if (closeCache != null) {
            Drawable drawable = new BitmapDrawable(getContext().getResources(), closeCache.getAbsolutePath());
            mCloseButton.setBackgroundDrawable(drawable);
        }

        mTopBar.addView(mCloseButton);

        // Voxel app view
        mVoxelView  = new VoxelAppView(getContext());
        LayoutParams vlparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // As the only child with a non-zero weight, it receives all the space the bar leaves.
        vlparams.weight = 5;
        mVoxelView.setLayoutParams(vlparams);
        mVoxelView.setGravity(Gravity.CENTER);

        mVoxelView.setKeepScreenOn(true);
        // Allows child views such as the rotated text overlay to draw beyond their layout bounds.
        mVoxelView.setClipChildren(false);
        addView(mVoxelView);


        // Overlay text
        mTextOverlay = new TextView(getContext());
        // The initial placement is a full-width band at the top; rotateTextOverlay replaces these
        // params each time text is shown.
        RelativeLayout.LayoutParams explicitParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, dpToPixels(OVERLAY_HEIGHT));
        explicitParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mTextOverlay.setLayoutParams(explicitParams);
        mTextOverlay.setTextSize(15);
        mTextOverlay.setTextColor(Color.WHITE);
        mTextOverlay.setBackgroundColor(Color.parseColor("#BB393939"));
        mTextOverlay.setGravity(Gravity.CENTER);
        mTextOverlay.setTypeface(Typeface.DEFAULT_BOLD);
        mTextOverlay.setVisibility(View.GONE);
        mVoxelView.addView(mTextOverlay);

        requestLayout();
    }

    public View getTopBar() {
        return mTopBar;
    }

    public ViewGroup getProgressContainer() {
        return mProgressContainer;
    }

    public ProgressWheel getProgressWheel() {
        return mProgressWheel;
    }

    public TextView getProgressText() {
        return mProgressText;
    }

    public Button getInstallButton() {
        return mInstallButton;
    }

    public Button getCloseButton() {
        return mCloseButton;
    }

    public VoxelAppView getVoxelView() {
        return mVoxelView;
    }

    public void setUIRotation(int rotation) {
        // Only the four bar controls are rotated here; the overlay picks up the rotation on the
        // next non-empty setOverlayText.
        mUIRotation = rotation;
        RotationUtils.applyRotation(mProgressWheel, mUIRotation);
        RotationUtils.applyRotation(mProgressText, mUIRotation);
        RotationUtils.applyRotation(mInstallButton, mUIRotation);
        RotationUtils.applyRotation(mCloseButton, mUIRotation);
    }

    public void setProgress(float progress, String text) {
        // Progress is a fraction mapped to wheel degrees, so 0.25 gives 90 and 1.0 gives a full
        // 360.
        getProgressWheel().setProgress((int)(360*(progress)));
        getProgressWheel().invalidate();
        getProgressText().setText(text);
        // Rotation is reapplied after the text changes so the updated controls keep the current
        // orientation.
        RotationUtils.applyRotation(mProgressWheel, mUIRotation);
        RotationUtils.applyRotation(mProgressText, mUIRotation);
    }

    public void setOverlayText(String text) {
        // Null or empty text hides the band; any other text shows it and places it for the current
        // rotation.
        if (text != null && text.length() != 0) {
            mTextOverlay.setText(text);
            mTextOverlay.setVisibility(View.VISIBLE);
            rotateTextOverlay();
        } else {
            mTextOverlay.setVisibility(View.GONE);
        }
    }

    protected void rotateTextOverlay() {

        // getWidth returns 0 before this view has been laid out, which would give a zero-width
        // band for rotations 0 and 180.
        int width = getWidth();
        int height = dpToPixels(OVERLAY_HEIGHT);

        // The default pivot is the band's left edge at half its height.
        int xpivot = 0, ypivot = height/2;

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(width, height);
        switch (mUIRotation) {
            case 0:
                lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case 180:
                lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // A pivot at the band's centre turns it upside down in place at the bottom edge.
                xpivot = width/2;
                break;
            case 90:
                lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // For example, with a 30 dp band at density 2 (60 px, pivot y 30) and an app view
                // 800 px tall, the band becomes 800 wide with a pivot x of 770, half the band
                // height from its right end.
                width = mVoxelView.getHeight();
                xpivot = width - ypivot;
                break;
            case 270:
                lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                width = mVoxelView.getHeight();
                // The pivot sits half the band height in from its left end, at the bottom-left
                // corner.
                xpivot = ypivot;
                break;
        }

        lparams.width = width;
        lparams.height = height;

        mTextOverlay.setLayoutParams(lparams);

        // The start and end angles are equal and the duration is 0, so with fillAfter the band
        // simply holds a static rotation instead of animating.
        RotateAnimation rotate = new RotateAnimation(mUIRotation, mUIRotation, Animation.ABSOLUTE, xpivot, Animation.ABSOLUTE, ypivot);
        rotate.setDuration(0);
        rotate.setFillAfter(true);
        rotate.setRepeatCount(0);
        mTextOverlay.setAnimation(rotate);

    }

    protected int dpToPixels(float dp) {
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }
        // Uses the same round-to-nearest conversion as the other views, e.g. 22 dp at density 1.5
        // gives 33 + 0.5 = 33.5, which becomes 33.
        return (int)((dp)*mMetrics.density + 0.5f);
    }
}
