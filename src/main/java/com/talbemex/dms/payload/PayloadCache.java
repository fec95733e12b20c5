package com.talbemex.dms.payload;

import android.support.annotation.NonNull;

/**
 * Remembers the most recently read Payload so that repeated reads of the same code can be
 * detected. Payloads are compared by their CPM path.
 * <p>
 * Each time a code is read, create an instance of Payload using the CPM as the constructor
 * argument. Then use isNewRead(Payload).
 * <p>
 * There is only a one-result capacity to the cache. The cache is reset by calling clearCache().
 */
public class PayloadCache {
    /**
     * This is null before the first read and after clearCache. Payload.equals(null) is false, so
     * the next read counts as new.
     */
    private Payload mLastPayload;

    /**
     * Check to see if the Payload is actually new. Sometimes you may get the same payload multiple
     * times in a row. The given payload always becomes the new cached payload.
     *
     * @param newPayload the new Payload to compared with the previous payload
     * @return True if the new payload is <em>not equal</em> to the previous payload, which is
     * determined by Payload.equals(Payload)
     */
    public boolean isNewRead(@NonNull Payload newPayload) {
        // The cached payload is replaced even when it is equal. This class has no synchronization.
        boolean isNew = ! newPayload.equals(mLastPayload);
        mLastPayload = newPayload;
        return isNew;
    }

    /**
     * Clear the cache.  Payloads read after calling clearCache() are always considered new.
     */
    public void clearCache() {
        mLastPayload = null;
    }

}
