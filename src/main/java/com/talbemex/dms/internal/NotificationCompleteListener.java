package com.talbemex.dms.internal;

import com.talbemex.dms.readers.DataDictionary;

/**
 * Told on the main thread when every status listener has been given the metadata.
 */
public interface NotificationCompleteListener {
    /**
     * Runs on the main thread.
     */
    void onStatusNotifyComplete(DataDictionary metadata);
}
