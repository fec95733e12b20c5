package com.talbemex.dms.helpers.camerahelper;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

/**
 * Abstract class for utilization as customized cased to receive and process messages
 * about incoming images.
 */
public abstract class Camera2ImageReceiver {
    /**
     * Must be balanced: each addInProgress needs a matching releaseInProgress.
     */
    private int mActiveCount = 0;                   // count buffers inUse
    private int mMaxBuffers = Camera2CacheInfo.NUM_IMAGE_BUFFERS;

    Camera2ImageReceiver(int maxBuffers) {
        mMaxBuffers = maxBuffers;
        mActiveCount = 0;
    }

    abstract void receiveImage( Image image, HelperCaptureFormat format, CaptureResult captureResult);
    abstract boolean canProcess();
    void releaseInProgress() {
        mActiveCount--;
    }
    void addInProgress() {
        mActiveCount++;
    }
    boolean canAcquireImage() {
        // Keeps one buffer in reserve. Worked example: with maxBuffers 2, acquiring is allowed
        // only while nothing is active.
        return mActiveCount < mMaxBuffers-1;
    }
}
