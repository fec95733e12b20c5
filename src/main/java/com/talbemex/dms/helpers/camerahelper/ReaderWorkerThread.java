package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;

/**
 * Reader side of the shared FrameQueue, for both camera paths. With frame delivery on (Camera1,
 * byte[] frames) each popped frame is handed to the helper's onPreviewFrame; without it (Camera2
 * RAW frames, already delivered when pushed) the frame is only taken off the queue. Either way the
 * frame is then queued for return, so its buffer goes back to the camera or the pool.
 */
class ReaderWorkerThread<T> extends Thread {
    private static final String TAG = "ReaderWorkerThread";

    private final FrameQueue<T> mQueue;
    private final boolean mDeliverFrames;

    // Per thread, because FrameQueue.reset() clears the queue's own shutdown flag.
    private volatile boolean mStopped = false;

    @SuppressWarnings("unchecked")
    ReaderWorkerThread(boolean deliverFrames) {
        super(TAG);
        mDeliverFrames = deliverFrames;
        // One queue is shared by both camera paths. T must match what the active path pushes.
        mQueue = (FrameQueue<T>) FrameQueue.getInstance();
    }

    @Override
    public void run() {
        while (!mStopped) {
            T frame = mQueue.popFrame();
            // A null frame comes from a stop or an interrupt; only the stop flag ends the loop.
            if (frame == null || mStopped) {
                continue;
            }
            if (mDeliverFrames) {
                // The wrapper and helper are looked up per frame and may be gone once the camera
                // closes. The frame is still returned.
                CameraWrapperBase wrapper = CameraWrapperBase.get();
                CameraHelper helper = (wrapper != null) ? wrapper.getCameraObject() : null;
                if (helper != null) {
                    Point size = mQueue.getSize();
                    // The byte[] cast holds only because frame delivery is on only for the Camera1
                    // path.
                    helper.onPreviewFrame((byte[]) frame, size.x, size.y);
                }
            }
            // The frame is returned whether or not it was delivered, so its buffer goes back to
            // the camera or the pool.
            mQueue.queueFrameForReturn(frame);
        }
    }

    /**
     * Ends the loop and wakes a reader waiting in popFrame; join() waits for the exit.
     */
    void stopReader() {
        // The flag is set before waking the reader, so the woken reader sees it and leaves.
        mStopped = true;
        mQueue.stopReader();
    }
}
