package com.talbemex.dis.interfaces;

/**
 * Told on the camera's worker thread when the camera has been opened.
 */
public interface DISNotify {
    /**
     * This runs off the UI thread, so view changes must be posted to the main thread.
     */
    void onCameraAvailable();
}
