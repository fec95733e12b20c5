/*
 * Shows the Camera 1 preview in a TextureView and runs the camera along with the surface's
 * lifetime. Setup happens only when Camera 1 is in use, permission is granted and a camera object
 * exists. When the surface appears, the view registers a screen on/off receiver and queues a
 * start. Start, stop and transform requests pass through a main-looper handler that drops stale
 * requests. startCamera opens the shared wrapper, starts the preview and buffers, then a reader
 * thread. When the wrapper reports the camera available, newTransform sets a centre-crop matrix
 * and the visible region.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Live camera-data view that uses the Camera 1 API.
 */

public class Camera1SurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "CameraSurfaceView";

    /**
     * Message codes handled by Camera1Handler.
     */
    private static final int Msg_Start_Camera = 1000;
    private static final int Msg_Stop_Camera = 1001;
    private static final int Msg_Set_Transform = 1002;

    /**
     * Longest wait, in milliseconds, for the reader thread to finish in stopReaderThread.
     */
    private static final int THREAD_DELAY_TIME = 500;
    
    /**
     * A preview ratio above 1.7 is treated as this 16:9 sensor in newTransform; anything else uses
     * the 4:3 ratio below.
     */
    private static final float Extended_Sensor_Scale = 16f / 9f;

    private static final float Default_Sensor_Scale = 4f / 3f;

    /**
     * Smallest fraction of each axis that the visible region may keep.
     */
    private static final float Minimum_Region_Size = 0.15f;

    private Context mContext;

    /**
     * A new worker is made on each startCamera and dropped by stopReaderThread.
     */
    private ReaderWorkerThread<byte[]> mReaderThread = null;
    /**
     * Shared queue from FrameQueue, reset on each start and stop.
     */
    private FrameQueue<byte[]> mQueueYVU = null;
    private CameraWrapper mWrapper = null;

    /**
     * Set only by a successful setup; initializeSurface uses it to retry setup.
     */
    protected boolean mInitialized;
    protected boolean mCameraRunning;
    /**
     * When the window is already detached, onSurfaceTextureDestroyed stops the camera at once
     * instead of queueing a stop.
     */
    private boolean mWindowDetached = false;

    /**
     * The screen receiver and onSurfaceTextureAvailable check this before starting or stopping the
     * camera.
     */
    private int mVisibility = View.VISIBLE;

    private SurfaceTexture mSurfaceTexture = null;

    private Matrix mSurfaceTransform = new Matrix();
    /**
     * Fractions of the surface, the whole surface until the first newTransform.
     */
    private RectF mVisibleRegion = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

    /**
     * Static main-looper handler shared by every instance and passed to the wrapper when it opens.
     */
    protected final static Handler mCameraHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs start, stop and transform requests one at a time on the main thread.
     */
    Camera1Handler mInternalHandler = new Camera1Handler(this);
    
    /**
     * Once the wrapper reports the camera available, the transform is worked out from the preview
     * size.
     */
    CameraNotify mNotify = new CameraNotify() {
        @Override
        public void onCameraAvailable() {
            scheduleSetupSurfaceTransform();
        }
    };
    
    protected boolean mForceUseOfCamera1Api = false;

    /**
     * Returns early without setup when any condition fails, leaving mInitialized false until
     * initializeSurface succeeds.
     */
    public Camera1SurfaceView(Context context) {
        super(context);
        mContext = context;

        //Do not initialize the camera surface view unless we are using the Camera1 API and the application
        // has camera permission and a camera is available to the Android API
        if (CameraWrapperBase.useCamera2() ||
                !CameraWrapperBase.haveCameraPermission() ||
                !haveCameraObject()) {
            return;
        }

        setup();
    }

    /**
     * Calls setup directly; setup repeats the Camera 1 and camera-object checks, though not the
     * permission check.
     */
    public Camera1SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mCameraRunning = false;
        mInitialized = false;
        setup();
    }

    private BroadcastReceiver mReceiver;

    /**
     * Screen off stops a running, visible camera; screen on restarts a stopped, visible one. Both
     * go through the handler queue. In edit mode nothing is registered.
     */
    private void registerBroadcastReceiver(Context context) {
        if (!isInEditMode()) {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction(Intent.ACTION_SCREEN_ON);
            theFilter.addAction(Intent.ACTION_SCREEN_OFF);
            this.mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String strAction = intent.getAction();
                    if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                        Log.v(TAG, "Key lock received");
                        if ( mCameraRunning && mVisibility == View.VISIBLE ) {
                            queueStopCamera();
                        }
                    } else if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
                        Log.v(TAG, "Key unlock received");
                        if ((mCameraRunning==false) &&  mVisibility == View.VISIBLE ) {
                            queueStartCamera();
                        }
                    }
                }
            };
            // Registered with the context passed in, which must be the same one given to
            // unregisterBroadcastReceiver.
            context.registerReceiver(mReceiver, theFilter);
        }
    }

    @Override @CallSuper
    protected void onAttachedToWindow() {
        mWindowDetached = false;
        super.onAttachedToWindow();
    }

    @Override @CallSuper
    protected void onDetachedFromWindow() {
        mWindowDetached = true;
        super.onDetachedFromWindow();
    }

    /**
     * The null check makes a second unregister call do nothing.
     */
    private void unregisterBroadcastReceiver(Context context) {
        if (this.mReceiver != null) {
            context.unregisterReceiver(this.mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Skipped in the layout editor, when Camera2 is in use or when no camera object exists;
     * mInitialized then stays false.
     */
    private void setup() {
        if (!isInEditMode() && !CameraWrapperBase.useCamera2() && haveCameraObject()) {
            mCameraRunning = false;
            setSurfaceTextureListener(this);
            mWrapper = CameraWrapper.get();
            mQueueYVU = (FrameQueue<byte[]>) FrameQueue.getInstance();
            mInitialized = true;
        }
    }

    //This method can be called to initialize the surface in the event that camera access was not
    // available when the view was created.
    @CallSuper public void initializeSurface() {
        // Setup runs only once it has succeeded; later calls do nothing.
        if (!mInitialized) {
            setup();
        }
    }

    protected boolean haveCameraObject() {
        return CameraWrapperBase.get() != null;
    }

    public boolean isSurfaceInitialized() {
        return mInitialized;
    }

    @Override public void onWindowVisibilityChanged(int visibility) {
        setViewVisibility(visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Returns false only when there is no wrapper, and true otherwise even if the preview failed;
     * mCameraRunning holds the startPreview result. Steps: kill any leftover reader, clear the
     * queue, listen for availability, open, start preview, set buffers, then start the reader.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public synchronized boolean startCamera() {
        if (mWrapper == null) { return false; }
        // The parent must be a ViewGroup, and its size is what the wrapper is opened with.
        final ViewGroup parent = (ViewGroup) getParent();

        stopReaderThread(); //If the reader thread was not stopped for some reason, ensure it is killed before starting a new thread
        mQueueYVU.reset();
        mWrapper.setCameraListener(mNotify);
        // Display rotation as a Surface constant from 0 to 3.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        // Needs the parent ViewGroup and a context that wraps an Activity.
        mWrapper.open(getActivity(), mSurfaceTexture, parent.getWidth(), parent.getHeight(), parent, rotation, mCameraHandler);
        try {
            mCameraRunning = mWrapper.startPreview();
            mWrapper.configureCameraBuffers();
            // Started last so the reader begins only after the preview and buffers are set up.
            mReaderThread = new ReaderWorkerThread<byte[]>(true);
            mReaderThread.start();
        } catch (Exception e) { e.printStackTrace(); }

        return true;
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public synchronized void stopCamera() {
        if (mWrapper != null) {
            try {
                stopReaderThread();
                if (mQueueYVU != null) mQueueYVU.reset();
                mWrapper.stopPreview();
                mWrapper.removeCameraListener(mNotify);
                mWrapper.close("");
            } catch (Exception e) { e.printStackTrace(); }
            mCameraRunning = false;
        }
    }

    public boolean isCameraRunning() { return mCameraRunning; }

    /**
     * Returns the region of the view's surface that should be viewed.
     * The left, top, right, and bottom provided in the RectF are percentages in absolute screen space.
     * The region does not take into account views displayed over the top of the CameraSurfaceView.
     */
    public RectF getVisibleRegion() { return mVisibleRegion; }

    /**
     * Asks the reader to stop, then waits up to THREAD_DELAY_TIME; the reference is cleared in
     * finally, even if the thread is still running when the wait ends.
     */
    private void stopReaderThread() {
        if (mReaderThread != null) {
            mReaderThread.stopReader();
            try {
                Log.v(TAG, "Waiting for reader thread to exit");
                mReaderThread.join(THREAD_DELAY_TIME);
            } catch (InterruptedException e) {
                Log.v(TAG, "Join timed out waiting for Reader thread to exit.");
            } finally {
                Log.v(TAG, "Reader thread wait complete, continuing");
                mReaderThread = null;
            }
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, or returns null when there is
     * none.
     */
    protected Activity getActivity() {
        // Unwrap the context until the Activity is found
        Context context = mContext;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private synchronized void setViewVisibility(int state) { mVisibility = state; }

    /**
     * Clears pending stop and start requests first, so a quick screen off then on leaves only this
     * start queued.
     */
    private void queueStartCamera() {
        mInternalHandler.removeMessages(Msg_Stop_Camera);
        mInternalHandler.removeMessages(Msg_Start_Camera);
        mInternalHandler.obtainMessage(Msg_Start_Camera).sendToTarget();
    }

    /**
     * Also drops any pending transform, since the camera is going away.
     */
    private void queueStopCamera() {
        mInternalHandler.removeMessages(Msg_Start_Camera);
        mInternalHandler.removeMessages(Msg_Stop_Camera);
        mInternalHandler.removeMessages(Msg_Set_Transform);
        mInternalHandler.obtainMessage(Msg_Stop_Camera).sendToTarget();
    }

    /**
     * Keeps at most one transform request queued.
     */
    private void queueSetTransform() {
        mInternalHandler.removeMessages(Msg_Set_Transform);
        mInternalHandler.obtainMessage(Msg_Set_Transform).sendToTarget();
    }

    /**
     * Builds a centre-crop matrix. With a 1280x720 preview, a 1080x1800 surface and no rotation,
     * the width factor is 1080/720 = 1.5 and the height factor is 1800/1280 = 1.40625. The height
     * is scaled by 1.5/1.40625 ≈ 1.067 to 1920, offsetY = -60, and the visible region is (0,
     * 0.03125, 1, 0.96875).
     */
    void newTransform(int previewWidth, int previewHeight) {
        mSurfaceTransform.reset();

        int orientation = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
        int surfaceWidth = getWidth(), surfaceHeight = getHeight();

        // Rotation 1 (90 degrees) becomes 270 to undo the display rotation.
        orientation = (360 - orientation) % 360; // compensate the display rotation
        int h = previewHeight;
        int w = previewWidth;

        // The preview height pairs with the surface width, and the preview width with the surface
        // height.
        float widthDimScale = ((float) surfaceWidth / h);
        float heightDimScale = ((float) surfaceHeight / w);

        float topScaleX = 1.0f;
        // When Camera2 is available, the width factor is also stretched by the preview ratio over
        // the nominal sensor ratio: 1920x1200 is 1.6, taken as 4:3, so topScaleX = 1.2.
        if (CameraWrapperBase.isCamera2Available()) {
            float sensorScale = ((float) previewWidth) / ((float) previewHeight);
            if (sensorScale > 1.7f) {
                sensorScale = Extended_Sensor_Scale;
            } else {
                sensorScale = Default_Sensor_Scale;
            }

            topScaleX = ((float) previewWidth) / ((float) previewHeight);
            topScaleX = topScaleX / sensorScale;
        }

        widthDimScale = widthDimScale * topScaleX;

        // The larger factor wins so the picture fills both axes, and the other axis is scaled up
        // past the surface and cropped.
        float scaleFactor = Math.max(widthDimScale, heightDimScale);

        float scaleWidth = (scaleFactor / widthDimScale);

        float scaleHeight = (scaleFactor / heightDimScale);

        int newWidth = (int) (surfaceWidth * scaleWidth);
        int newHeight = (int) (surfaceHeight * scaleHeight);

        // Integer division runs before the conversion to float; a negative offset centres the
        // oversized picture.
        float offsetX = (surfaceWidth - newWidth) / 2;

        float offsetY = (surfaceHeight - newHeight) / 2;

        mSurfaceTransform.setScale(scaleWidth, scaleHeight);
        mSurfaceTransform.postTranslate(offsetX, offsetY);
        mSurfaceTransform.postRotate(orientation, surfaceWidth / 2, surfaceHeight / 2);

        // Fraction of the scaled size cut off on each side.
        float offsetPercentX = Math.abs(offsetX) / (surfaceWidth * scaleWidth);
        float offsetPercentY = Math.abs(offsetY) / (surfaceHeight * scaleHeight);
        //Don't let the offset percentages make the visible region smaller than 15% of the total area
        offsetPercentX = modifyRegionForMinimumSize(offsetPercentX);
        offsetPercentY = modifyRegionForMinimumSize(offsetPercentY);
        mVisibleRegion = new RectF(offsetPercentX, offsetPercentY, 1.0f-offsetPercentX, 1.0f-offsetPercentY);

        setTransform(mSurfaceTransform);
    }

    /**
     * An offset of 0.45 leaves 0.1 of the axis, which is under 0.15, so it becomes 0.425 and
     * leaves exactly 0.15.
     */
    private float modifyRegionForMinimumSize(float offset) {
        float result = offset;
        float remainingRegionSize = 1.0f - (2.0f * offset);
        if (remainingRegionSize < Minimum_Region_Size) {
            //Use an offset of 42.5%, leaving the minimum region size
            result = 0.425f;
        }
        return result;
    }

    /**
     * The receiver is registered before the checks, so it is in place even when the camera is not
     * started here.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        registerBroadcastReceiver(getActivity());

        // When the view is GONE or Camera2 is in use, the surface is not stored and no start is
        // queued.
        if (mVisibility == View.GONE || CameraWrapperBase.useCamera2()) {
            return;
        }
        mSurfaceTexture = surfaceTexture;
        queueStartCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    /**
     * Runs on the UI thread. If the preview size is not known yet, a new transform message is
     * queued, which calls this method again, so it keeps retrying until a size exists.
     */
    private void scheduleSetupSurfaceTransform() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point pt = CameraWrapperBase.get().getPreviewSizeAsPoint();
                if (pt != null)
                    newTransform(pt.x, pt.y);
                else
                    queueSetTransform();
            }
        });
    }

    /**
     * A detached window stops the camera right away, and otherwise a stop is queued; returning
     * true lets the TextureView release the surface.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        unregisterBroadcastReceiver(getActivity());
        if (!CameraWrapperBase.useCamera2()) {
            if (mWindowDetached) {
                stopCamera();
            } else {
                queueStopCamera();
            }
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    /**
     * Holds the view weakly so queued messages do not keep it alive; once the view is collected,
     * messages are ignored.
     */
    protected static class Camera1Handler extends Handler {
        private final WeakReference<Camera1SurfaceView> mState;

        Camera1Handler(Camera1SurfaceView state) {
            super(Looper.getMainLooper());
            mState = new WeakReference<Camera1SurfaceView>(state);
        }

        @Override public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            final Camera1SurfaceView state = mState.get();

            if (state != null) {
                switch (msg.what) {

                    case Msg_Start_Camera:
                        state.startCamera();
                        break;

                    case Msg_Stop_Camera:
                        state.stopCamera();
                        break;

                    case Msg_Set_Transform:
                        state.scheduleSetupSurfaceTransform();
                        break;

                    default:
                        super.dispatchMessage(msg);
                }
            }
        }
    }
}
