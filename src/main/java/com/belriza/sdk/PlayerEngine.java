package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.Point;
import com.belriza.util.RotationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class for running a Voxel session. This class implements
 * GLSurfaceView.Renderer and can be set on a GLSurfaceView.
 */
@TargetApi(8)
public class PlayerEngine implements GLSurfaceView.Renderer {
    private static final String TAG = PlayerEngine.class
            .getSimpleName();

    private static final int CONNECT_TIMEOUT = 10000; // msec
    private static final int AUDIO_SAMPLE_RATE = 48000; // Hz
    /**
     * The AudioTrack buffer is at least this many bytes, even if the platform minimum for 48 kHz
     * stereo 16-bit is smaller.
     */
    private static final int DEFAULT_AUDIO_BUFFER_SIZE = 16000;

    /**
     * The list of possible error codes that the engine can return.
     * <ol>
     * <li>NONE: No error.
     * <li>WEBSOCKET_CONNECT: The websocket session could not be negotiated with 
     * the server. 
     * <li>UDP_HOLE_PUNCH: The active session could not be negotiated.
     * <li>RTP_CONNECT: The RTP connection could not be established.
     * <li>API_CONNECT: The session failed before an active connection could 
     * be started.
     * <li>TIMEOUT: The connection timed out.
     * <li>NO_FRAME: The first frame of video was not ready before the 
     * connection was stopped.
     * </ol>
     */
    public enum ErrorCode {
        NONE, WEBSOCKET_CONNECT, UDP_HOLE_PUNCH, RTP_CONNECT, API_CONNECT, TIMEOUT, NO_FRAME
    }

    private static enum State {
        STOPPED, STARTED, FINISHED, FAILED
    }

    private GLSurfaceView mSurfaceView;
    private List<WeakReference<SessionListener>> mSessionListeners;

    private String mSessionToken;
    private PlayerOptions mPlayerOptions;
    private AppInfo mAppInfo;
    private CampaignInfo mCampaignInfo;

    // Dimensions of the stream being played
    private int contentWidth;
    private int contentHeight;

    // Dimensions of the screen (surface)
    private int containerWidth;
    private int containerHeight;

    // Offset in the x-axis for displaying the stream
    private int marginLeft;

    // Offset in the y-axis for displaying the stream
    private int marginTop;

    // Holds the scaling factor we need to scale the capture
    // region onto the surface view
    private float scale;

    private int mDeviceRotation;
    private int mSurfaceRotation;

    // Whether a frame has been rendered
    private boolean mFrameRendered;

    private boolean mAudioEnabled = true;

    // Whether a size change has occurred and we need to reconfigure
    // the player
    private boolean sizeChanged;
    private Handler mEngineHandler;
    private Handler mMainHandler;

    private long mNativePointer;

    private State mState;
    
    private AudioTrack mAudioTrack;
    private byte[] mAudioOutBuffer;
    private long mTimeStarted = 0;

    // Timeout after starting the native engine. The timeout
    // reports a TIMEOUT failure if the session has not started.
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mState != State.STARTED) {
                dispatchSessionFailed(ErrorCode.TIMEOUT,
                        "Could not connect after timeout");
            }
        }
    };

    public PlayerEngine(String tempPath) {
        // The native handle lives until finalize(); stop() does not free it.
        mNativePointer = native_player_init(tempPath);

        mSessionListeners = Collections
                .synchronizedList(new ArrayList<WeakReference<SessionListener>>());

        mState = State.STOPPED;

        mMainHandler = new Handler(Looper.getMainLooper());
        mFrameRendered = false;
        mAudioEnabled = true;
        int bufSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufSize < DEFAULT_AUDIO_BUFFER_SIZE) {
            bufSize = DEFAULT_AUDIO_BUFFER_SIZE;
        }
        mAudioOutBuffer = new byte[bufSize];
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, mAudioOutBuffer.length,
                AudioTrack.MODE_STREAM);

    }
    
    /**
     * Connect to a vm with a 10 second connect timeout. After a successful
     * connection this call should have enough info to get the first frame of
     * video decoded.
     * 
     * @param host
     *            The host to connect to
     * @param port
     *            The port to connect to
     * @param token
     *            The session token sent with the connection message.
     */
    public void connectToVM(String host, int port, String token) {
        connectToVM(host, port, token, CONNECT_TIMEOUT);
    }

    /**
     * Connect to a vm.
     * 
     * @param host
     *            The host to connect to
     * @param port
     *            The port to connect to
     * @param token
     *            The session token sent with the connection message.
     * @param connectTimeout
     *            The amount of time (in msec) to wait before failing a 
     *            connection.
     */
    public void connectToVM(final String host, final int port,
            final String token, final int connectTimeout) {

        mSessionToken = token;

        PlayerOptions options = mPlayerOptions;
        if (options == null) {
            options = new PlayerOptions();
            options.setProtocol("rtp");
            options.setBitRate(1536);
            options.setFecType("w8n2");
        }

        // Configure dimensions
        if(containerHeight > containerWidth) {
            options.setWidth(containerWidth);
            options.setHeight(containerHeight);
        }
        else {
            options.setWidth(containerHeight);
            options.setHeight(containerWidth);
        }
        // This must run after mSessionToken is assigned, because the connection message embeds the
        // token.
        setPlayerOptions(options);

        // Only one engine thread at a time. After a session finishes, no new thread is started,
        // but the timeout below is still scheduled.
        if (mState != State.FINISHED && mEngineHandler == null) {

            HandlerThread engineThread = new HandlerThread(TAG);
            engineThread.start();
            // mEngineHandler is assigned before this returns, so a second connect or an early
            // stop() sees it. sendEvent and sendJSON check only isRunning, which becomes true
            // later, when the first frame arrives.
            mEngineHandler = new Handler(engineThread.getLooper());
            mEngineHandler.post(new Runnable() {
                @Override
                public void run() {
                    native_player_connect(mNativePointer, host, port,
                            mSessionToken);
                }
            });
        }

        // Set a connect timeout
        mMainHandler.postDelayed(mTimeoutRunnable, connectTimeout);
    }

    /**
     * Stops the engine. This should be called when the application is paused or
     * the engine is no longer needed. The native object is destroyed when the
     * PlayerEngine object is finalized.
     */
    public void stop() {
        Log.i(TAG, "Stopping native player");

        // The pending connect timeout is cancelled so it cannot report TIMEOUT after a stop.
        mMainHandler.removeCallbacks(mTimeoutRunnable);

        // Stop audio first
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mAudioTrack != null) {
                    try {
                        mAudioTrack.stop();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Error stopping audiotrack", e);
                    }
                    mAudioTrack.release();
                }

                mAudioTrack = null;
            }
        });

        if (mEngineHandler != null) {
            JSONObject obj;
            try {
                obj = new JSONObject().put("action", "close");
                // The close message is queued on the engine looper before the disconnect below, so
                // it is sent first. It is sent only while the session is running.
                sendJSON(obj);
            } catch (JSONException e) {
            }

            mEngineHandler.post(new Runnable() {
                @Override
                public void run() {
                    native_player_disconnect(mNativePointer);
                    // Quitting the looper ends the engine thread. The handler is cleared right
                    // after posting so later sends are skipped.
                    Looper.myLooper().quit();
                }
            });

            mEngineHandler = null;
        }

        // A session that started but never drew a frame is reported as NO_FRAME instead of
        // finished.
        if (!mFrameRendered && mState == State.STARTED) {
            dispatchSessionFailed(
                    ErrorCode.NO_FRAME,
                    "Session ended before receiving a frame");
        } else {
            dispatchSessionFinished();
        }

    }

    /**
     * Destroys the PlayerEngine object. This call should not be made
     * explicitly. Instead, stop() should be called to end the session.
     */
    @Override
    public void finalize() {
        // Zero marks the handle as already destroyed, which prevents a double free.
        if (mNativePointer != 0) {
            native_player_destroy(mNativePointer);
            mNativePointer = 0;
        }
    }

    /**
     * Sets the GLSurfaceView that the video will be displayed on.
     * 
     * @param view
     *            The GLSurfaceView that the video will be rendered to.
     */
    public void setView(GLSurfaceView view) {
        mSurfaceView = view;
    }

    /**
     * Checks whether the session is running.
     * 
     * @return True if the engine is currently running.
     */
    public boolean isRunning() {
        return mState == State.STARTED;
    }

    /**
     * Sets the options used to run the session.
     * 
     * @param options
     *            The PlayerOptions object describing the new session options.
     * @see PlayerOptions
     */
    public void setPlayerOptions(PlayerOptions options) {
        mPlayerOptions = options;

        JSONObject initObj = null;
        if (options != null) {
            try {
                initObj = options.toJSON();
            } catch (JSONException e) {
                Log.e(TAG, "Could not serialize playerOptions", e);
            }
        }
        if (initObj == null) {
            initObj = new JSONObject();
        }

        try {
            initObj.put("action", "start");

            // Set the session token here
            initObj.put("session_token", mSessionToken);
        } catch (JSONException e) {
        }

        String message = initObj.toString();

        // Sends the connection message to the native player using the token currently held in
        // mSessionToken.
        native_player_set_connection_message(mNativePointer, message);
    }

    /**
     * Sets information about the application.
     * 
     * @param appInfo
     *            The AppInfo object with information about the current
     *            application.
     * @param campaignInfo
     *            The CampaignInfo object with information about the current
     *            campaign.
     */
    public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
        mAppInfo = appInfo;
        mCampaignInfo = campaignInfo;
    }




    public void setBlurEnabled(boolean enabled) {
        native_gl_set_blur_enabled(mNativePointer, enabled);
    }

    public void setAudioEnabled(boolean enabled) {
        mAudioEnabled = enabled;
    }

    /**
     * Gets the current application's information, including the video
     * stream dimensions.
     * 
     * @return The AppInfo object describing the current application. May be
     *         null.
     */
    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    /**
     * Gets the current device orientation.
     * 
     * @return The current device rotation (0 or 90 degrees)
     */
    public int getDeviceRotation() {
        return mDeviceRotation;
    }

    /**
     * Gets the current surface orientation.
     * 
     * @return The current surface rotation in degrees
     */
    public int getSurfaceRotation() {
        return mSurfaceRotation;
    }

    /**
     * Sends a CVMEvent, typically associated with touch input, to the 
     * server application.
     * 
     * @param event The CVMEvent to send to the server
     * @param reliable Whether this event should be reliably sent or not.
     */
    protected void sendEvent(final CVMEvent event, final boolean reliable) {
        if (isRunning()) {
            mEngineHandler.post(new Runnable() {
                public void run() {
                    native_send_event(mNativePointer, event, reliable);
                }
            });
        }
    }

    /**
     * Sends a json object to the server
     * 
     * @param jsonObj
     *            The JSON object to send to the server.
     */
    protected void sendJSON(final JSONObject jsonObj) {
        if (isRunning()) {
            mEngineHandler.post(new Runnable() {
                public void run() {
                    native_send_json(mNativePointer, jsonObj.toString());
                }
            });
        }
    }

    /**
     * Creates a Point object with normalized offsets (range of 0 to 1) from a
     * point in the container view.
     * 
     * @param inX
     *            The x offset
     * @param inY
     *            The y offset
     * @return A normalized Point object
     */
    protected Point createNormalizedPoint(float inX, float inY) {
        // Touches are first made relative to the letterboxed video area, then rotated back by the
        // surface rotation around the center of a square sized by the container.
        inX -= marginLeft;
        inY -= marginTop;

        if (mSurfaceRotation > 0) {
            float angleDeg = RotationUtils.normalizeDegrees(0 - mSurfaceRotation);
            int size;
            if (angleDeg < 180) {
                size = Math.min(containerWidth, containerHeight);
            }
            else {
                size = Math.max(containerWidth, containerHeight);
            }
            int cx = size / 2;
            int cy = size / 2;
            float angleRad = (float) (angleDeg * Math.PI / 180);
            float sinRad = (float)Math.sin(angleRad);
            float cosRad = (float)Math.cos(angleRad);
            
            float x = inX - cx;
            float y = inY - cy;
            
            float tempX = x * cosRad - y * sinRad;
            float tempY = y * cosRad + x * sinRad;
            
            inX = tempX + cx;
            inY = tempY + cy;
        }

        /*
         * Convert from view coordinates to normalized coordinates: 0 -> 1
         */
        Point p = new Point();
        // Dividing by scale maps view pixels to stream pixels, and the result is clamped to the
        // stream size.
        p.x = (int) (inX / scale);
        p.y = (int) (inY / scale);
        if (p.x < 0) {
            p.x = 0;
        }
        if (p.x > contentWidth) {
            p.x = contentWidth;
        }
        if (p.y < 0) {
            p.y = 0;
        }
        if (p.y > contentHeight) {
            p.y = contentHeight;
        }
        // Float division gives offsets from 0 to 1 across the stream.
        p.x /= contentWidth;
        p.y /= contentHeight;

        return p;
    }

    /**
     * Configure the plugin's rotation based on device and app rotation.  
     * Changes the angle at which we handle touches on the View that is 
     * rendering the view and decides if the stream should be rotated.
     */
    protected void configureRotation() {
        // mDeviceRotation is only ever 0 or 90 here, so a rotated device means 90.
        boolean rotatedDevice = mDeviceRotation != 0
                && mDeviceRotation != 180;
        if (!rotatedDevice) {
            mSurfaceRotation = 0;
        } else {
            
            int surfaceRotation = 0;
            if (mAppInfo != null && mAppInfo.isLandscape()) {
                // If the app was designed for landscape mode, just rotate the surface
                surfaceRotation = 0 - mAppInfo.getOrientation();
            } else {
                // Otherwise, rotate both the surface and inner UI so that the user feels like
                // the app was designed for landscape
                surfaceRotation = 0 - mDeviceRotation;
            }
            
            mSurfaceRotation = surfaceRotation;
            
        }
        
        // Normalizes the rotation; for example, -90 becomes the equivalent positive angle.
        mSurfaceRotation = RotationUtils.normalizeDegrees(mSurfaceRotation);
        
        // The GL thread applies the new geometry on its next frame.
        sizeChanged = true;
    }

    public void addSessionListener(SessionListener listener) {
        // Listeners are held weakly, so a listener that is not referenced elsewhere may stop
        // receiving callbacks.
        mSessionListeners.add(new WeakReference<SessionListener>(listener));
    }

    public void removeSessionListener(SessionListener listener) {
        List<WeakReference<SessionListener>> toRemove = new ArrayList<WeakReference<SessionListener>>();
        for (WeakReference<SessionListener> l : mSessionListeners) {
            // Matched by identity. Cleared references are left in place, not removed.
            if (l.get() == listener) {
                toRemove.add(l);
            }
        }

        mSessionListeners.removeAll(toRemove);
    }

    protected void dispatchSessionStarted() {
        // Starting is only possible from STOPPED, so a failed or finished engine never reports a
        // start.
        if (mState == State.STOPPED) {
            mTimeStarted = System.currentTimeMillis();
            mState = State.STARTED;

            mMainHandler.removeCallbacks(mTimeoutRunnable);

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {

                    for (WeakReference<SessionListener> ref : mSessionListeners) {
                        SessionListener l = ref.get();
                        if (l != null) {
                            l.onSessionStarted(mAppInfo, mCampaignInfo);
                        }
                    }
                }
            });
        }
    }

    protected void dispatchSessionFailed(final int code,
            final String errorMessage) {
        // FAILED and FINISHED are final. Only the first failure or finish is reported to
        // listeners.
        if (mState == State.FAILED || mState == State.FINISHED) {
            return;
        }

        mState = State.FAILED;

        mMainHandler.removeCallbacks(mTimeoutRunnable);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {

                for (WeakReference<SessionListener> ref : mSessionListeners) {
                    SessionListener l = ref.get();
                    if (l != null) {
                        l.onSessionFailed(code, errorMessage);
                    }
                }
            }
        });
    }

    protected void dispatchSessionFailed(ErrorCode code,
            String errorMessage) {
        dispatchSessionFailed(code.ordinal(), errorMessage);
    }

    protected void dispatchSessionFinished() {
        if (mState == State.FAILED || mState == State.FINISHED) {
            return;
        }
        
        // If the session never started, set the start time now so the
        // reported duration is zero.
        if (mTimeStarted == 0) {
            mTimeStarted = System.currentTimeMillis();
        }
        
        final long duration = System.currentTimeMillis() - mTimeStarted;
        mState = State.FINISHED;

        mMainHandler.removeCallbacks(mTimeoutRunnable);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {

                for (WeakReference<SessionListener> ref : mSessionListeners) {
                    SessionListener l = ref.get();
                    if (l != null) {
                        // Duration is reported in whole seconds, rounded down: 2999 ms becomes 2.
                        l.onSessionFinished((int) (duration / 1000));
                    }
                }
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The native size is reconfigured on the GL thread, before rendering.
        if (sizeChanged) {
            configureNativeSize();
            sizeChanged = false;
        }
        
        if (mSurfaceView != null) {
            native_gl_render(mNativePointer);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        containerWidth = width;
        containerHeight = height;

        // Check for rotation
        WindowManager wm = (WindowManager) mSurfaceView.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        // Both landscape rotations collapse to 90 and both portrait rotations to 0, so
        // mDeviceRotation is always 0 or 90.
        switch (d.getRotation()) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            mDeviceRotation = 0;
            break;

        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            mDeviceRotation = 90;
            break;
        default:
            mDeviceRotation = 0;
        }

        configureRotation();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onStreamInfoReceived(String streamInfoString) {

        if (streamInfoString != null) {
            try {
                JSONObject obj = new JSONObject(streamInfoString);
                if (obj.has("width")) {
                    contentWidth = obj.getInt("width");
                }
                if (obj.has("height")) {
                    contentHeight = obj.getInt("height");
                }

                // Also populate the appInfo, when there is one
                if (mAppInfo != null) {
                    mAppInfo.setWidth(contentWidth);
                    mAppInfo.setHeight(contentHeight);
                }

                configureRotation();
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse JSON: " + streamInfoString);
            }
        }
    }

    /**
     * Used for notifications from the JNI layer. Should not be called by 
     * external classes.
     */
    public void onRenderReady() {
        // If this is the first frame, dispatch SessionStarted now
        if (mState == State.STOPPED) {
            // The first ready frame is what moves the state from STOPPED to STARTED.
            dispatchSessionStarted();
        }

        if (mSurfaceView != null) {
            // The frame is counted as rendered only when a view is attached, which affects whether
            // stop() reports NO_FRAME.
            mFrameRendered = true;
            mSurfaceView.requestRender();
        }
    }

    /**
     * Used for notifications from the JNI layer. Should not be called by 
     * external classes.
     * 
     * @param buf Buffer from the native player
     * @param len Length of the buffer
     */
    public void onAudioReady(byte[] buf, int len) {
        // stop() clears the field on the main thread, so this thread works on its own copy.
        AudioTrack audioTrack = mAudioTrack;
        if (!mAudioEnabled || audioTrack == null
                || mState == State.FINISHED) {
            return;
        }

        try {
            // Playback starts lazily on the first audio buffer, and restarts here after a stop.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.play();
            }

            audioTrack.write(buf, 0, len);
        } catch (IllegalStateException e) {
            // Ignored
        }
    }

    /**
     * Used for notifications from the JNI layer. Should not be called by 
     * external classes.
     */
    public void onStreamDisconnected() {
        stop();
    }

    /**
     * Used for notifications from the JNI layer. Should not be called by 
     * external classes.
     */
    public void onSessionFailed(int errorCode, String msg) {
        dispatchSessionFailed(errorCode, msg);
    }

    /*
     * Private or protected helper methods
     */

    private synchronized void configureNativeSize() {
        // Skips until both the stream size and the surface size are known. A height of 0 is not
        // checked.
        if (contentWidth == 0 || containerWidth == 0) {
            return;
        }

        int w = contentWidth;
        int h = contentHeight;

        // With the device rotated, the stream's width and height are swapped before fitting.
        if (mDeviceRotation != 0
                && mDeviceRotation != 180) {

            int t = h;
            h = w;
            w = t;
        }

        // Scale the capture size to fit the screen dimensions
        float sw = containerWidth * 1.0f / w;
        float sh = containerHeight * 1.0f / h;

        // Fit inside the container while keeping the aspect ratio. A 1080x1920 stream fitted to a
        // 1920x1080 surface after the swap gives a scale of 1.0 and zero margins.
        scale = Math.min(sw, sh);

        int realRenderWidth = (int) (w * scale);
        int realRenderHeight = (int) (h * scale);

        // Apply margins to center the render surface
        marginLeft = (containerWidth - realRenderWidth) / 2;
        marginTop = (containerHeight - realRenderHeight) / 2;

        native_gl_resize(mNativePointer, realRenderWidth,
        realRenderHeight, marginLeft, marginTop, mSurfaceRotation);
    }

    /*
     * Native interface
     */
    private native long native_player_init(String tempDirectory);
    private native void native_player_destroy(long pointer);

    private native void native_player_set_connection_message(long pointer,
    		String connectionMessage);
    private native void native_player_connect(long pointer, String host,
            int port, String sessionToken);
    private native void native_player_disconnect(long pointer);

    private native void native_gl_set_blur_enabled(long pointer, boolean enabled);
    private native void native_gl_resize(long pointer, int renderWidth, int renderHeight,
            int marginX, int marginY, int rotation);
    private native void native_gl_render(long pointer);

    private native void native_send_event(long pointer, CVMEvent event,
            boolean reliable);
    private native void native_send_json(long pointer, String jsonObjStr);

}
