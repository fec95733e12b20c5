/*
 * Recycles arrays holding one direct ByteBuffer of a fixed Y capacity. The constructor fills the
 * pool, getBuffer hands out the oldest free array and allocates a new one when the pool is empty,
 * and returnBuffer puts an array back for reuse. Every access is synchronized on the pool.
 */
package com.talbemex.dms.helpers.camerahelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BufferPool
{
    /**
     * Number of arrays allocated up front.
     */
    final int BUFFER_POOL_SIZE = 1;
    private final List<Object> freeBuffers = new ArrayList<Object>();

    private int mYCapacity;

    @SuppressWarnings("unused")
    private int mUCapacity;

    @SuppressWarnings("unused")
    private int mVCapacity;

    public BufferPool(int yCapacity)
    {
        mYCapacity = yCapacity;

        for (int i=0; i<BUFFER_POOL_SIZE; i++)
        {
            ByteBuffer[] bbs = {ByteBuffer.allocateDirect(mYCapacity)};
            freeBuffers.add(bbs);
        }
    }

    public synchronized int getNumFreeBuffers()
    {
        return freeBuffers.size();
    }

    public synchronized ByteBuffer[] getBuffer()
    {
        // An empty pool never blocks; it grows by one buffer instead.
        if (freeBuffers.isEmpty())
        {
            ByteBuffer[] bbs = {ByteBuffer.allocateDirect(mYCapacity)};
            freeBuffers.add(bbs);
        }

        assert !freeBuffers.isEmpty();

        // Removes the oldest entry, so free arrays are handed out in the order they were added.
        return (ByteBuffer[]) freeBuffers.remove(0);
    }

    /**
     * No check is made on capacity or duplicates; any array passed in is handed out again later.
     */
    public synchronized void returnBuffer(ByteBuffer[] buffer)
    {
        freeBuffers.add(buffer);
    }
}
