package com.talbemex.dms.readers;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to provide frame storage for frame processing.  A few things to point out:
 * - By default, there will be at most 8 allocated buffers AT ANY TIME.  A different limit can be
 *    passed to the constructor.
 * - Buffers are reused as possible
 * - getAvailableBufferCount() returns the number of buffers in the free pool
 * - getActiveBufferCount() returns how many allocated buffers are in active use
 */
public class ImageFrameStorage {
    /**
     * A buffer is in either the available list or the active map, never both; their sum is counted
     * against the limit.
     */
    private final List<ImageFrame> mAvailableBuffers = new ArrayList<>();
    private final Map<String, ImageFrame> mActiveBuffers = new HashMap<>();
    private final static int Max_Frame_Buffers = 8;

    private int mMaxFrames;

    public ImageFrameStorage() {
        mMaxFrames = Max_Frame_Buffers;
    }
    public ImageFrameStorage(int maxFramesStored) {
        mMaxFrames = maxFramesStored;
    }

    /**
     * Copies the frame data from the 2nd parameter into a reusable buffer managed
     * by the frame storage class.  A key is created and maintained in the map to the
     * filled buffer.
     *
     * @param key the string reference to this stored frame data.
     * @param frame the frame data to store.
     * @return True if the frame was stored in a buffer, false otherwise.
     */
    public boolean storeFrame(String key, ImageFrame frame) {
        // When a key is reused its buffer is overwritten in place without a size check.
        boolean newImage = false;

        ImageFrame buffer = mActiveBuffers.get(key);
        if (buffer == null) {
            // Didn't find the existing buffer.  Try to reuse an available one, else create a new one...
            while (mAvailableBuffers.size() > 0) {
                buffer = mAvailableBuffers.remove(0);

                if (buffer.isLargeEnough(frame)) {
                    break;
                } else {
                    buffer = null;
                }
            }

            if (buffer == null) {
                // A new buffer is made only below the limit; with 8 buffers held, storing fails
                // and false is returned.
                if (getTotalBufferCount() < mMaxFrames) {
                    buffer = frame.createCopy();
                }
            } else {
                buffer.copy(frame);
            }
        } else {
            // Found an existing buffer.  Reuse it.
            buffer.copy(frame);
        }

        if (buffer != null) {
            // successfully filled a recycled buffer or created a new one.  Add it to the active buffers.
            mActiveBuffers.put(key, buffer);
            newImage = true;
        }

        return newImage;
    }

    /**
     * Gets a frame stored with a given key.
     *
     * @param key identifying the stored frame.
     * @return The stored frame data or null.
     */
    @Nullable
    public ImageFrame getFrame(String key) {
        return mActiveBuffers.get(key);
    }

    /**
     * Removes a frame stored with a given key.
     *
     * @param key identifying the frame to remove from storage
     * @return The frame removed or null.
     */
    @Nullable
    public ImageFrame removeFrame(String key) {
        // Take from the Active buffers storage
        ImageFrame buffer = mActiveBuffers.remove(key);

        // put it back in the Available buffers storage
        if (buffer != null) {
            // The buffer is recycled for later frames, so the caller should not keep using the
            // returned frame after another store.
            mAvailableBuffers.add(buffer);
        }

        return buffer;
    }

    /**
     * Removes all stored and active frames.
     */
    public void resetStorage() {
        // Drops every buffer, active ones included, so frames fetched earlier are no longer
        // tracked.
        mAvailableBuffers.clear();
        mActiveBuffers.clear();
    }

    /**
     * Returns the number of available frame buffers to be reused in frame storage.
     *
     * @return number of available frame buffers
     */
    public int getAvailableBufferCount() {
        return mAvailableBuffers.size();
    }

    /**
     * Returns the number of buffers used in frame storage used for actively stored frame data.
     *
     * @return number of active frame buffers
     */
    public int getActiveBufferCount() {
        return mActiveBuffers.size();
    }

    /**
     * Returns the number of allocated image buffers either in use or available.
     *
     * @return total number of allocated image buffers
     */
    public int getTotalBufferCount() {
        return mActiveBuffers.size() + mAvailableBuffers.size();
    }

}
