package com.talbemex.dms.helpers.camerahelper;

/**
 * Adaptive camera helper that also takes the Camera2 SENSOR_RAW frames. A RAW image reader is
 * built for it when the Camera2 settings ask for imageFormat=raw.
 */
public abstract class CameraHelperAdvance extends CameraHelperAdaptive {

    /**
     * Receives a SENSOR_RAW frame: mImageData holds the plane buffers (ByteBuffer[]) and
     * mCaptureMeta the capture result. The buffers go back to their pool once the reader thread
     * has taken the frame off the queue, so they must not be kept after this call.
     *
     * @param data the RAW frame.
     */
    public abstract void onPreviewFrame(ImageData data);
}
