/*
 * Shows one cached campaign image as a tappable preroll dialog, sized to fit the visible window
 * while keeping the image's aspect ratio. The constructor builds the whole view tree through
 * setupViews, which picks the creative for the current screen orientation and throws
 * FileNotFoundException when that creative has no cached file. show arms a runnable that reveals
 * the close button after the campaign's close delay, and dismiss cancels it. Tapping the image
 * reports "will_play", dismisses, and opens the session dialog with the same state listener; the
 * close button and back key report "will_not_play".
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Preroll that loads a single static image.
 */
@TargetApi(5)
public class VoxelStaticPreroll extends Dialog {

    private static final String TAG = VoxelStaticPreroll.class.getSimpleName();

    /**
     * Side of the square close button in dp; half of it is also the margin around the image, so
     * the button sits centred on the image's top-right corner.
     */
    private static final int BUTTON_SIZE_DP = 30;

    /**
     * True when the visible display frame is wider than it is tall; it is set once in setupViews
     * and used both to choose the creative and to choose the fill percentages in adjustViewSize.
     */
    private boolean mLandscape;

    private CampaignInfo mCampaignInfo;

    private DisplayMetrics mMetrics;

    private RelativeLayout mDialogView;

    private Button mButton;

    private Button mCloseButton;

    /**
     * The decoded creative; its bitmap width and height drive the aspect-ratio fit in
     * adjustViewSize.
     */
    private BitmapDrawable mDrawable;

    /**
     * Stored only so it can be handed to the session dialog on click; it stays null if
     * setStateListener is never called.
     */
    private VoxelAppDialog.StateListener mStateListener;

    /**
     *
     * @param context
     * @param campaignInfo
     * @throws java.io.FileNotFoundException if the creative for this campaign has not yet been downloaded
     */
    public VoxelStaticPreroll(Context context, CampaignInfo campaignInfo) throws FileNotFoundException {
        super(context);
        mCampaignInfo = campaignInfo;

        // Runs after mCampaignInfo is assigned because it reads the campaign's creatives and
        // assets; any FileNotFoundException leaves the constructor and no dialog is returned.
        setupViews();
    }

    public void setStateListener(VoxelAppDialog.StateListener listener) {
        // The listener is copied at click time, so it must be set before the user taps the image
        // to reach the session dialog.
        mStateListener = listener;

    }

    @Override
    public void dismiss() {
        super.dismiss();

        // cancel auto close
        mCloseButton.removeCallbacks(mEnableCloseRunnable);
    }

    @Override
    public void show() {
        super.show();

        // check when close should be enabled
        int displayTime = mCampaignInfo.getPrerollCloseDelay();
        if (displayTime == 0) {
            // 0 time means enable immediately
            mEnableCloseRunnable.run();

        } else if (displayTime > 0) {
            mCloseButton.postDelayed(mEnableCloseRunnable, displayTime*1000);
        }

    }

    @Override
    public void onBackPressed() {
        // The superclass cancels the dialog first, so the event is reported after the dialog
        // starts closing.
        super.onBackPressed();
        VoxelSDK.reportEvent("will_not_play", mCampaignInfo);
    }

    /**
     * It is posted on mCloseButton, so it runs on that view's UI thread and removeCallbacks on the
     * same view in dismiss can cancel it.
     */
    private Runnable mEnableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            // enable button
            mCloseButton.setVisibility(View.VISIBLE);
        }
    };

    private void onInterstitialClicked() {
        VoxelSDK.reportEvent("will_play", mCampaignInfo);

        // Show dialog, transfer state listener
        VoxelAppDialog dialog = VoxelSDK.createSessionDialog(getContext(), mCampaignInfo.getCampaignId());
        // The session dialog is created before this dialog closes; closing here also cancels any
        // pending close-button reveal.
        dismiss();
        dialog.setStateListener(mStateListener);
        dialog.show();

    }

    /**
     *  Interstitial ad views.
     */
    private void setupViews() throws FileNotFoundException {
        // disable title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window leaves only the image and close button visible, with the margins
        // around the image showing through.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // force have to use the dismiss button
        setCanceledOnTouchOutside(false);

        // The orientation is read once from the visible frame at construction and is not updated
        // if the device rotates later.
        Rect visibleRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        mLandscape = visibleRect.width() > visibleRect.height();

        Config.Orientation orientation = mLandscape ? Config.Orientation.LANDSCAPE : Config.Orientation.PORTRAIT;
        CampaignInfo.Creative creative = mCampaignInfo.getCreativeByOrientation(orientation);
        if (creative == null) {
            // failback to first creative
            creative = mCampaignInfo.getCreatives().get(0);
        }
        File file = VoxelSDK.getAssetManager().getCachedFile(creative.getAssetKey());
        // A null file means the creative is not in the asset cache, so construction fails instead
        // of showing an empty dialog.
        if (file == null) {
            Log.w(TAG, "Could not create dialog, creative not loaded");
            throw new FileNotFoundException("Could not find asset " + creative.getAssetKey());
        }

        mDrawable = new BitmapDrawable(getContext().getResources(), file.getAbsolutePath());

        int buttonSizePx = dpToPixels(BUTTON_SIZE_DP);

        mDialogView = new RelativeLayout(getContext());

        FrameLayout container = new FrameLayout(getContext());
        RelativeLayout.LayoutParams cLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        // These half-button margins on every side let the full-size close button, aligned to the
        // outer layout's top-right, overlap the image corner by half its size.
        cLayoutParams.topMargin = buttonSizePx/2;
        cLayoutParams.rightMargin = buttonSizePx/2;
        cLayoutParams.leftMargin = buttonSizePx/2;
        cLayoutParams.bottomMargin = buttonSizePx/2;
        container.setLayoutParams(cLayoutParams);
        container.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        mDialogView.addView(container);

        mButton = new Button(getContext());

        FrameLayout.LayoutParams btnLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);

        mButton.setLayoutParams(btnLayoutParams);
        // The image is the background of a full-size button, so the whole picture is the tap
        // target.
        mButton.setBackgroundDrawable(mDrawable);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInterstitialClicked();
            }
        });
        container.addView(mButton);



        mCloseButton = new Button(getContext());

        File closeCache = VoxelSDK.getAssetManager().getCachedFile(
                StaticAsset.INTERSTITIAL_CLOSE_BUTTON.getAssetKey());
        // If the close-button asset is not cached, the button keeps its default background.
        if (closeCache != null) {
            Drawable drawable = new BitmapDrawable(getContext().getResources(), closeCache.getAbsolutePath());
            mCloseButton.setBackgroundDrawable(drawable);
        }


        RelativeLayout.LayoutParams ibLayoutParams = new RelativeLayout.LayoutParams(buttonSizePx, buttonSizePx);
        ibLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ibLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mCloseButton.setLayoutParams(ibLayoutParams);
        // The button stays hidden until mEnableCloseRunnable runs from show.
        mCloseButton.setVisibility(View.INVISIBLE);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoxelSDK.reportEvent("will_not_play", mCampaignInfo);
                VoxelStaticPreroll.this.dismiss();
            }
        });
        mDialogView.addView(mCloseButton);

        setContentView(mDialogView);

        // setContentView gives mDialogView the layout params that adjustViewSize reads and edits,
        // so this call must come after it.
        adjustViewSize();
    }

    /**
     * Scale the creative to fit the window, keeping creative's aspect ratio to avoid
     * stretching.
     */
    private void adjustViewSize() {
        Rect visibleRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);

        // Xpercentage and Ypercentage entail how much of the screen to fill with content
        float Xpercentage, Ypercentage;
        // The long side of the screen gets the 95% share and the short side 82%.
        if (mLandscape) {
            Xpercentage = 0.95f;
            Ypercentage = 0.82f;
        } else {
            Xpercentage = 0.82f;
            Ypercentage = 0.95f;
        }

        int availableWidth = (int) (visibleRect.width() * Xpercentage);
        int availableHeight = (int) (visibleRect.height() * Ypercentage);

        // For example, a 1000x600 landscape frame gives 950x492 (aspect about 1.93); an 800x600
        // creative (1.33) is narrower, so the width becomes 492*1.33 = 656; a 2.5 creative would
        // instead give a height of 950/2.5 = 380.
        float adAspect = 1.0f * mDrawable.getBitmap().getWidth() / mDrawable.getBitmap().getHeight(); // w / h
        float actualAspect = 1.0f * availableWidth / availableHeight; // w / h

        if (adAspect < actualAspect) {
            availableWidth = (int) (availableHeight * adAspect);
        } else {
            availableHeight = (int) (availableWidth / adAspect);
        }

        ViewGroup.LayoutParams params = mDialogView.getLayoutParams();
        WindowManager.LayoutParams wparams =  getWindow().getAttributes();
        // The window and the root view get the same size, so the dialog wraps the fitted image.
        wparams.width = availableWidth;
        params.width = availableWidth;

        wparams.height = availableHeight;
        params.height = availableHeight;

        getWindow().setAttributes(wparams);
        mDialogView.setLayoutParams(params);
    }

    protected int dpToPixels(float dp) {
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 30 dp at density 1.33
        // gives 39.9 + 0.5 = 40.4, which becomes 40.
        return (int) ((dp) * mMetrics.density + 0.5f);
    }
}
