package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Focuses the camera on a loop, waiting #AUTOFOCUS_WAIT_MS milliseconds between calls to autoFocus().
 * Can be stopped by calling stop(), immediately stopping focus and removing all future messages
 * from the queue.
 */
final class AutoFocusCB implements Camera.AutoFocusCallback {
    private static final String TAG = AutoFocusCB.class.getSimpleName();

    private final FocusHandler mHandler = new FocusHandler(this);

    private boolean mIsActive;
    private final Camera mCamera;

    private static final long AUTOFOCUS_WAIT_MS = 1500L;

    private static final int MSG_DO_FOCUS = 100;
    private static final int MSG_END_FOCUS = 101;
    
    private AutoFocusCB(Camera camera) {
        mCamera = camera;
        start();
    }

    public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        // Each completed focus schedules the next one, keeping the loop going while active.
        startAFOperation();
    }

    /**
     * Send a message with a delay equal to #AUTOFOCUS_WAIT_MS; the message
     * will trigger autofocus. This is required in order to create a loop
     * that checks focus quality on a regular basis.
     */
    private void startAFOperation() {
        // After stop() clears mIsActive, a late callback schedules nothing, which ends the loop.
        if (mIsActive) {
            Message m = mHandler.obtainMessage(MSG_DO_FOCUS);

            // The delay spaces focus attempts AUTOFOCUS_WAIT_MS apart instead of refocusing back
            // to back.
            mHandler.sendMessageDelayed(m, AUTOFOCUS_WAIT_MS);
        }
    }

    private synchronized void start() {
        if (!mIsActive) {
            mIsActive = true;
            startAFOperation();
        }
    }

    private synchronized void stop() {
        if (mIsActive) {
            mIsActive = false;
            // Pending focus requests are dropped before the cancel is queued so none runs after
            // it.
            mHandler.removeMessages(MSG_DO_FOCUS);

            final Message m = mHandler.obtainMessage(MSG_END_FOCUS);

            m.sendToTarget();
        }
    }

    /*
     * Handles focus and cancelfocus messages on the main looper
     */
    static class FocusHandler extends Handler {
        /**
         * A weak reference lets the callback be collected while messages are still queued; queued
         * messages are then ignored.
         */
        private final WeakReference<AutoFocusCB> mState;

        FocusHandler(AutoFocusCB state) {
            // Bound to the main looper, so autoFocus and cancelAutoFocus always run on the main
            // thread.
            super(Looper.getMainLooper());

            mState = new WeakReference<AutoFocusCB>(state);
        }

        @Override
        public void handleMessage(Message msg) {
            final AutoFocusCB state = mState.get();

            if (state != null) {
                switch (msg.what) {
                    case MSG_DO_FOCUS:
                        try {
                            // Camera calls can throw RuntimeException if the camera has been
                            // released; it is logged instead of crashing the main thread.
                            state.mCamera.autoFocus(state);
                        } catch (RuntimeException re) {
                            Log.w(TAG, "Unexpected exception during focusing", re);
                        }

                        break;
                    case MSG_END_FOCUS:
                        try {
                            state.mCamera.cancelAutoFocus();
                        } catch (RuntimeException re) {
                            Log.w(TAG, "Unexpected exception during focus cancelling", re);
                        }

                        // Clears anything queued while cancelling so focusing does not restart.
                        removeMessages(MSG_END_FOCUS);
                        removeMessages(MSG_DO_FOCUS);

                        break;
                    default:
                        super.dispatchMessage(msg);
                }
            }
        }
    }
}
