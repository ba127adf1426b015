package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CVMTouch;
import com.belriza.api.model.CVMTouchEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.util.Point;
import com.belriza.util.RotationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The core view class of the SDK.  Use this view to display the streaming application.
 */
@TargetApi(8)
public class VoxelAppView extends RelativeLayout implements SurfaceHolder.Callback, SessionListener {

	public static final String TAG = VoxelAppView.class.getSimpleName();

    /**
     * Lifecycle: STOPPED goes to PREPARED through setAppConfig, then start() moves it to STARTING
     * and the create-session response moves it to STARTED, or to FAILED when it brings no session.
     * stop() returns a starting or started view to STOPPED.
     */
    public enum State {

    	/** Session is stopped, either because an error occurred or the session was stopped. */
        STOPPED,

        /** Session is prepared, but not currently running. */
        PREPARED,

        /** The session is attempting to connect to a VM. */
        STARTING,

        /** Session is started.  Video is streaming. */
        STARTED,
        
        /** Session has failed with an unrecoverable error. */
        FAILED
    }

    private PlayerEngine mPlayerEngine;    
    private VoxelAppConfig mAppConfig;

    /**
     * This is a per-view counter stamped on each touch event that is sent. It starts at 1 and
     * nothing shown resets it between sessions.
     */
    private int mEventSequence;
    /**
     * Holds the pointer ids currently held down. Each processed event reports one touch per id in
     * this set.
     */
    private Set<Integer> mActivePointers;

    protected State mState;
    protected long mSessionId;
    protected String mSessionToken;
    protected SessionStats mSessionStats;

    // Used to display the media being streamed.
    private GLSurfaceView mSurfaceView;


    /**
     * This listener is attached only in start() and detached in stop() and surfaceDestroyed().
     * Returning true consumes every touch, so the surface passes none of them on.
     */
    OnTouchListener mTouchEventHandler = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent me) {
        	
            processEvent(me);

            return true;
        }
    };

    /**
     * Constructs a view.
     * @param context  the enclosing context.
     */
    public VoxelAppView(Context context) {

        super(context);

        initialize();
    }

    /**
     * Constructs a view given a template definition.
     * @param context  the enclosing context.
     * @param attrs  the view attributes.
     */
    public VoxelAppView(Context context, AttributeSet attrs) {

        super(context, attrs);

        initialize();
    }
    
    /**
     * Constructs a view given a template definition.
     * @param context  the enclosing context.
     * @param attrs  the view attributes.
     * @param defStyle  the default style.
     */
    public VoxelAppView(Context context, AttributeSet attrs, int defStyle) {

    	super(context, attrs, defStyle);
    	
        initialize();
    }

    /**
     * createSubViews() has to run first because it creates mPlayerEngine and mSurfaceView, which
     * the other methods use without a null check.
     */
    private void initialize() {
    	
		// Create and add the sub views that make up the SDK.
		createSubViews();

		// Start the session sequence at 1.
		mEventSequence = 1;

		// Initially there are no touch events active.
		mActivePointers = new HashSet<Integer>();

		// Initially we are in the 'stopped' state.
		mState = State.STOPPED;
		
		mSessionStats = new SessionStats(getContext());
    }

    public void setAppConfig(int campaignId){
        VoxelAppConfig appConfig = new VoxelAppConfig();
        appConfig.setCampaignId(campaignId);
        setAppConfig(appConfig);
    }

    /**
     * Any config moves the view to PREPARED, which is the only state start() accepts from rest.
     * After stop() this must be called again before another start().
     */
    public void setAppConfig(VoxelAppConfig appConfig) {

        mAppConfig = appConfig;

        // Ready to start the session.
        mState = State.PREPARED;
    }
    
    public VoxelAppConfig getAppConfig() {
    	
    	return mAppConfig;
    }

    public State getState() {

    	return mState;
    }

    /**
     * Starts the session within the client.
     */
    public void start() {

    	// This is idempotent -- start is a no-op if we're already started or starting.
    	if (mState == State.STARTED || mState == State.STARTING) {

    		return;
    	}
    	
        // STOPPED and FAILED are both rejected here. A stopped view needs setAppConfig() again
        // before it can restart.
        if (mState != State.PREPARED) {
        	
            throw new IllegalStateException("VoxelAppView has not been prepared");
        }

        // The state is set before the async task runs. A second start() then returns early, and
        // onPostExecute accepts the response only while the state is still STARTING.
        mState = State.STARTING;

        // Watch for touch events now.
        mSurfaceView.setOnTouchListener(mTouchEventHandler);

        // The datacenters are written into the config before the task executes, because the
        // background thread reads this same config object.
        // Before the SDK is initialized there is no monitor; the session task then reports the
        // failure.
        List<String> datacenters = VoxelSDK.getConnectionMonitor() == null ? null
                : VoxelSDK.getConnectionMonitor().getBestDatacenters();

        Log.i(TAG, "starting session with preferred DCs: " + datacenters);
        mAppConfig.setDatacenters(datacenters);

        // Kick off a session.
        CreateSessionTask createSessionTask = new CreateSessionTask();
        createSessionTask.execute(mAppConfig);

        logSessionEvent("requesting session with: " + mAppConfig);
    }

    /**
     * Stops the running session.
     */
    public void stop() {

    	// This is idempotent -- stop is a no-op if we're already in a non-active state.
    	if (mState != State.STARTED && mState != State.STARTING) {

    		return;
    	}
    	
        // Setting STOPPED first makes a pending CreateSessionTask discard its response, since its
        // onPostExecute checks for STARTING.
        mState = State.STOPPED;

		// Stop watching for touch events.
		if (mSurfaceView != null) {

			mSurfaceView.setOnTouchListener(null);
			
			// Tell the player engine to stop processing frames in the GL thread.
			mSurfaceView.onPause();
		}

		// Disconnect from the server.
		mPlayerEngine.stop();

		// Prevent drawing and processing.
		mPlayerEngine.setView(null);
    }
        
    /**
     * Gets the current orientation of the controls.
     * @return the rotation to use for inbound events. 
     */
    public int getControlRotation() {

    	// Rotations are in degrees.
    	int appRotation = 0;
    	// Without app info the app rotation counts as 0.
    	if (mPlayerEngine.getAppInfo() != null) {
    		
    		appRotation = mPlayerEngine.getAppInfo().getOrientation();
    	}

    	// Example: an app orientation of 90 and a device rotation of 270 pass -180 to
    	// normalizeDegrees.
    	return RotationUtils.normalizeDegrees(appRotation - mPlayerEngine.getDeviceRotation());
    }

    /**
     * Lets callers control whether or not the blur effect is applied to start.
     * @param value  set to true to enable the blur at start.
     */
    protected void setBlurEnabled(boolean value) {

        mPlayerEngine.setBlurEnabled(value);
    }

    /**
     * Lets callers control whether or not audio playback is enabled at start.
     * @param value  set to true to enable playback at start.
     */
    protected void setAudioEnabled(boolean value) {

        mPlayerEngine.setAudioEnabled(value);
    }

    /**
     * Report a session milestone event.
     */
    protected void logSessionEvent(String eventName) {

    	// These events are typically logged from the UI thread, so run this asynchronously.
        LogSessionEventTask logSessionEventTask = new LogSessionEventTask();
        logSessionEventTask.execute(eventName);
    }

    /**
     * Adds a listener to the session.
     */
    public void addSessionListener(SessionListener listener) {

    	mPlayerEngine.addSessionListener(listener);
    }

    /**
     * Removes a session listener.
     */
    public void removeSessionListener(SessionListener listener) {

    	mPlayerEngine.removeSessionListener(listener);
    }    

    /**
     * GLSurfaceView requires setEGLContextClientVersion before setRenderer. With
     * RENDERMODE_WHEN_DIRTY a frame is drawn only when a render is requested, not continuously.
     */
    protected void createSubViews() {

        // Create the surface view and add it to the main view.
        mSurfaceView = new GLSurfaceView(getContext());

        // Create a new player engine and send user actions through it.
        mPlayerEngine = new PlayerEngine(getContext().getCacheDir().toString());

        // Next, we need to initialize the surface view.
        mSurfaceView.setEGLContextClientVersion(2);    
        mSurfaceView.setRenderer(mPlayerEngine);
        mSurfaceView.getHolder().addCallback(this);
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The engine keeps this surface until stop() sets its view to null.
        mPlayerEngine.setView(mSurfaceView);
        
        // Watch for session events.
        addSessionListener(this);

        // Add a view to populate the entire visible area.
        LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The surface fills the whole layout, so normalized touch points map against the full
        // view.
        addView(mSurfaceView, layoutParams);
    }

    @SuppressWarnings("deprecation")
    private void processEvent(MotionEvent me) {

    	// Events outside STARTED are dropped before a sequence number is used, so the sequence has
    	// no gaps from ignored touches.
    	if (mState != State.STARTED) {
    	
    		return;
    	}

    	CVMEvent cvmEvent = new CVMEvent();

    	// TODO: Ensure rotations are correct.
    	// TODO: Handle keyboard events as well.
    	// Event type 0 is a touch event.
    	cvmEvent.setType(0);
    	cvmEvent.setTimestamp(System.currentTimeMillis());
    	cvmEvent.setSequence(mEventSequence++);

    	CVMTouchEvent touchEvent = new CVMTouchEvent();
    	
        int motionEvent = me.getActionMasked();
        // This is the id of the pointer that caused the action. For a move the action index is 0,
        // so it names the first pointer.
        int currentId = me.getPointerId(me.getActionIndex());

        boolean reliable = false;

        // Make sure to track this even if we don't send it yet.
        if (motionEvent == MotionEvent.ACTION_DOWN || motionEvent == MotionEvent.ACTION_POINTER_1_DOWN) {
        	
            // The new pointer is added before the loop so that its press is included in this same
            // event.
            mActivePointers.add(currentId);
        }

    	List<Integer> removePointers = new ArrayList<Integer>();

        // Every tracked pointer is reported, not only the one that changed. The server therefore
        // gets the full set of contacts each time.
        for (int pointerId : mActivePointers) {
        	
        	CVMTouch touch = new CVMTouch();
        	touch.setIndex(pointerId);
        	
        	// TODO: This is the source of crashes when the number of active pointers does
        	// not match the number in the event.
        	int pointerIndex = me.findPointerIndex(pointerId);
        	
            Point p = mPlayerEngine.createNormalizedPoint(me.getX(pointerIndex), me.getY(pointerIndex));
        	touch.setX(p.x);
        	touch.setY(p.y);
        	
            touch.setPressure(me.getPressure(pointerIndex));

            // TODO: Need to send this.
            touch.setRadius(5);

            // Touch types: 0 = press, 1 = drag, 2 = release.
            // If any of the pointers are cancelled, this is a reliable list of pointers.
            if (motionEvent != MotionEvent.ACTION_CANCEL && motionEvent != MotionEvent.ACTION_UP) {

                if (currentId == pointerId) {

                    switch (motionEvent) {

                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            touch.setType(0);
                            // Presses and releases are sent as reliable. An event made only of
                            // moves goes out unreliable.
                            reliable = true;
                            break;
                            
                        case MotionEvent.ACTION_MOVE:
                        default:
                            touch.setType(1);
                            break;
                            
                        case MotionEvent.ACTION_POINTER_UP:
                            touch.setType(2);
                            removePointers.add(pointerId);
                            reliable = true;
                            break;
                    }
                }
                else {

                    // All of the others should be treated as moved locations.
                    // TODO: Is this correct?  Should these be moves or presses?
                    touch.setType(1);
                }
            }
            else {

                touch.setType(2);

                // Subsequent actions will be treated as new pointer.
                removePointers.add(pointerId);
                reliable = true;
            }

            touchEvent.addTouch(touch);
        }

        // Go through and remove all of the ones that are being released.
        mActivePointers.removeAll(removePointers);

        // TODO: Add support for mouse and keyboard events.
        cvmEvent.setTouchEvent(touchEvent);

        // Now send the event to the server.
        mPlayerEngine.sendEvent(cvmEvent, reliable);
    }

    // ******************************************************************** 
    // * SurfaceHolder.Callback
    // ******************************************************************** 

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // TODO: Handle surface size and aspect ratio.
        // TODO: Handle rotation changes.
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // TODO: Determine if we need to take any action here.
    }

    /**
     * The field is cleared during stop() so that stop() skips the surface calls on a destroyed
     * surface. The view is kept, and gets a new surface when it is shown again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // The surface is gone, so stop the session.
        Log.i(TAG, "surface destroyed, stopping");
        mSurfaceView.setOnTouchListener(null);
        GLSurfaceView surfaceView = mSurfaceView;
        mSurfaceView = null;
        stop();
        mSurfaceView = surfaceView;
    }

    // ******************************************************************** 
    // * SessionListener
    // ********************************************************************

    @Override
    public void onSessionStarted(AppInfo info, CampaignInfo campaign) {

		// Measure the time it takes to stream.
    	mSessionStats.finishTimerFor("connect_delay_vm");

		// The flag passed to the metrics task marks the session as successful.
		UpdateMetricsTask updateMetricsTask = new UpdateMetricsTask();
		updateMetricsTask.execute(true);
        
        logSessionEvent("frame received from client, session started");
    }

    @Override
    public void onSessionFailed(int errorCode, String description) {

		// The false flag reports the session as unsuccessful.
		UpdateMetricsTask updateMetricsTask = new UpdateMetricsTask();
		updateMetricsTask.execute(false);
        
        logSessionEvent(String.format("session failed with code: %d, message: %s", errorCode, description));
    }

    @Override
    public void onSessionFinished(int elapsedSeconds) {

		UpdateMetricsTask updateMetricsTask = new UpdateMetricsTask();
		updateMetricsTask.execute(true);
    }

    private class CreateSessionTask extends AsyncTask<VoxelAppConfig, Void, CreateSessionResponse> {

        @Override
        protected CreateSessionResponse doInBackground(VoxelAppConfig...params) {

        	// Returning null covers both an uninitialized SDK and an IOException. onPostExecute
        	// treats null as a failed creation.
        	CreateSessionResponse response = null;
            try {

                // The API client is null when the SDK is not initialized.
                if (VoxelSDK.getApiClient() == null) {

                    return null;
                }

                // Measure the time it takes to create a session.
                mSessionStats.startTimerFor("connect_delay_api");

                // Creating a session can block, so run it in a background thread.
                response = VoxelSDK.getApiClient().createSession(params[0]);
            }
            catch (IOException exception) {

                mPlayerEngine.dispatchSessionFailed(PlayerEngine.ErrorCode.API_CONNECT, "Could not connect to API server");
            }

            return response;
        }

        @Override
        protected void onPostExecute(CreateSessionResponse response) {

            // Double check that we are not stopping before processing this response.
            if (mState != State.STARTING) {
            	
            	return;
            }

            if (response == null || !response.isSuccess()) {

                Log.e(TAG, "Received failure from server");
                mState = State.FAILED;
                
                mPlayerEngine.dispatchSessionFailed(PlayerEngine.ErrorCode.API_CONNECT,
                                                    "Failed to create session");
                return;
            }

            // Initialize some of our important session state.
            mSessionId = response.getSessionId();
            mSessionToken = response.getSessionToken();

            // Capture the time it took to create the session.
            mSessionStats.finishTimerFor("connect_delay_api");

            // Start measuring the time it'll take to actually connect and start streaming the video.
            mSessionStats.startTimerFor("connect_delay_vm");
            
            // We are ready to connect now.
            mState = State.STARTED;

            // Set the app and campaign information, then start the streaming process.
            mPlayerEngine.setAppInfo(response.getAppInfo(), response.getCampaignInfo());
            mPlayerEngine.connectToVM(response.getHost(),
                                      response.getStartPort(), 
                                      response.getSessionToken());

            logSessionEvent("connecting to VM");
        }
    }

    private class LogSessionEventTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // The API client is null when the SDK is not initialized.
            if (VoxelSDK.getApiClient() == null) {

                return null;
            }
            Map<String, Object> data = new HashMap<String, Object>();

            data.put("source", "android_client");
            // The source time is in whole seconds, not milliseconds.
            data.put("source_time", System.currentTimeMillis() / 1000);
            data.put("name", params[0]);

            VoxelSDK.getApiClient().logSessionEvent(mSessionId,
                                                    mSessionToken,
                                                    data);
            return null;
        }
    }

    private class UpdateMetricsTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
        	
            try {

                // params[0] is the success flag given by the caller. Any failure is only logged.
                VoxelSDK.getApiClient().updateSessionMetrics(mSessionId, mSessionToken, params[0], mSessionStats.getStats());
            }
            catch (IOException exception) {
            	
                Log.w(TAG, "Could not log session stats");
            }
            catch (Exception exception) {
            	
                Log.w(TAG, "Exception while recording session data");
            }

            return null;
        }
    }
}
