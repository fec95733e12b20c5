package com.talbemex.dis.interfaces;

import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.resolver.ResolvedContent;

/**
 * Detections with their full read results, and the full resolved content, on the main thread.
 */
public interface DISExtendedListener extends DISBaseListener {
    /** Return true to have the payload resolved. */
    boolean onImageDetection(ReadResult result);

    /** Return true to have the payload resolved. */
    boolean onAudioDetection(ReadResult result);

    /**
     * This follows a detection handler that returned true, and carries the resolver's full result.
     */
    void onResolved(ResolvedContent result);
}
