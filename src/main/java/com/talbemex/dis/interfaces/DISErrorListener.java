package com.talbemex.dis.interfaces;

import com.talbemex.dis.DMSDetectorView;

/**
 * Errors of the detector view; may be called on any thread.
 */
public interface DISErrorListener {
    /**
     * This may run off the UI thread, so any view work must be posted.
     */
    void onError(DMSDetectorView.DISError errorCode, String errorString);
}
