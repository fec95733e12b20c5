package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.support.annotation.WorkerThread;
import android.util.Log;

/**
 * Camera1 preview callback that pushes preview frames onto the FrameQueue.
 */
class PreviewCallback implements Camera.PreviewCallback {


    private static final String TAG = "PreviewCallback";

    // holds the preview format and size.
    private static PreviewData mPreviewData = null;

    // keeps track of camera frames.
    private final FrameQueue<byte[]> mFrameQueue;

    /**
     * Ctor.
     */
    public PreviewCallback() {
        // Static field, so creating another callback replaces the preview data used by every
        // instance.
        mPreviewData = new PreviewData();
        // Unchecked cast of the shared queue to byte buffers.
        mFrameQueue = (FrameQueue<byte[]>) FrameQueue.getInstance();
    }


    public void setPreviewData(int previewFormat, Camera.Size previewSize) {
        mPreviewData.mPreviewSize = previewSize;
        mPreviewData.mPreviewFormat = previewFormat;
        Log.v(TAG, "Preview size: " + previewSize.width + "x" + previewSize.height);
    }

    /**
     * Camera 1 callback method for getting preview images.
     * @param data the camera data.
     * @param camera the camera (should not be null).
     */
    @SuppressWarnings("unchecked")
    @WorkerThread
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {


        // Camera1 preview treated as one byte per pixel with row stride equal to width.
        byte[] previousFrame = mFrameQueue.pushFrame(data, mPreviewData.mPreviewSize.width, mPreviewData.mPreviewSize.height,
                mPreviewData.mPreviewSize.width, 1);

        // if a waiting frame was replaced, hand the replaced frame's buffer back to the camera.
        if (previousFrame != null) {
            // The replaced frame will never be read, so its buffer goes straight back to the
            // camera and the callback buffer supply is not exhausted.
            camera.addCallbackBuffer(previousFrame);
        }

        // Now return buffers for any frames that were queued for return.
        data = mFrameQueue.mReturnFrames.poll();
        // Returns every buffer the reader has finished with; without this the camera would run out
        // of callback buffers.
        while (data != null) {
            camera.addCallbackBuffer(data);
            data = mFrameQueue.mReturnFrames.poll();
        }
    }

    /**
     * Internal class for holding onto information about preview data.
     */
    private class PreviewData {
        public Camera.Size mPreviewSize;
        public int mPreviewFormat;
    }
}
