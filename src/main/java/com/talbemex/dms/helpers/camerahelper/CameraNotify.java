package com.talbemex.dms.helpers.camerahelper;

/**
 * Told on the camera's worker thread when the camera has been opened.
 */
public interface CameraNotify {
    void onCameraAvailable();
}
