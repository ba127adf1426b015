package com.belriza.sdk.ad;

import com.belriza.sdk.VoxelAppConfig;

/**
 * A modal dialog that runs a streamed app session.
 */
public interface VoxelAppDialog {

    /**
     * Why a session ended, passed to onSessionFinished along with its length in seconds.
     */
    enum FinishReason {
        USER_CLOSED, INSTALL_REQUESTED, TIMER_FINISHED, FAILED
    }

    interface StateListener {
        void onSessionStarted();

        /**
         * @return true if the listener handled the finish, so the app store is not opened.
         */
        boolean onSessionFinished(FinishReason reason, int elapsedSeconds);
    }

    void setAppConfig(int campaignId);

    void setAppConfig(VoxelAppConfig appConfig);

    void setStateListener(StateListener listener);

    void show();
}
