package com.talbemex.dms.readers;

/**
 * Status listener of a capture reader, called on the main thread after each operation.
 * The metadata is cleared when the call returns: copy what is to be kept.
 */
public interface StatusListenerInterface {
    /**
     * Image and audio operations each report through their own method.
     */
    void onImageOperationComplete(DataDictionary metadata);

    void onAudioOperationComplete(DataDictionary metadata);
}
