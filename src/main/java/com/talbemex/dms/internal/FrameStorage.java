package com.talbemex.dms.internal;

import android.support.annotation.Nullable;

import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FrameStorage manages a pool of reusable buffers for frame data.
 */
public class FrameStorage {

    /**
     * A frame is only stored while fewer than this many buffers exist in total; after that
     * storeFrame returns null until a frame is released.
     */
    private static final int Max_Frame_Buffers = 8;

    private static FrameStorage   mInstance;
    private        int            mFrameWidth    = 0;
    private        int            mFrameHeight   = 0;
    private        CaptureFormat  mFormat;
    private        int            mBufferSize    = 0;
    private        List<byte[]>   mAvailableBuffers = new ArrayList<byte[]>();
    private        Map<Integer,byte[]> mActiveBuffers = new HashMap<Integer,byte[]>();
    private        boolean         mParametersSet = false;

    /**
     * FrameStorage is a singleton class. This is its factory.
     * @return the FrameStorage singleton
     */
    public static FrameStorage getInstance()
    {
        // There is no synchronization, so first use from two threads could create two instances.
        if (mInstance == null)
        {
            mInstance = new FrameStorage();
        }
        return mInstance;
    }


    /**
     * Save information about a frame we might be getting. It is legal to call this multiple times
     * with different dimensions; all buffers are dropped whenever the new size is larger than the
     * old size.
     * @param width the width of the image
     * @param height the height of the image
     * @param size the size of the image in bytes (the buffers will be bigger or equal to this size)
     * @param format the format of the image
     */
    public void setFrameDimensions (int width, int height, int size, CaptureFormat format)
    {
        // Buffers are only dropped when the size grows, so a smaller frame reuses the larger
        // buffers left from before.
        if (size > mBufferSize)
        {
            resetStorage();
        }
        mFrameWidth = width;
        mFrameHeight = height;
        mFormat = format;
        // Shrinking keeps the old buffers, but any later new allocation uses this smaller size.
        mBufferSize = size;
        mParametersSet = true;
    }

    /**
     * See setFrameDimensions.
     * @return the stored width of frames
     */
    public int getFrameWidth () { return mFrameWidth; } ;

    /**
     * See setFrameDimensions.
     * @return the stored height of frames
     */
    public int getFrameHeight () { return mFrameHeight; } ;

    /**
     * See setFrameDimensions.
     * @return the stored capture format of frames
     */
    public CaptureFormat getFrameFormat () { return mFormat; } ;

    /**
     * See setFrameDimensions.
     * @return the stored helper capture format of frames
     */
    public HelperCaptureFormat getHelperFrameFormat () { return CaptureFormat.toHelperFormat(mFormat); } ;

    /**
     * Stores a frame to internal storage. It will be referenced by the frame ID. At least one call
     * to setFrameDimensions is necessary before using this method.
     * @param frameId the ID the frame is stored under
     * @param frame the frame data to copy
     * @return the buffer holding the frame, or null if none could be provided
     */
    public byte[] storeFrame (int frameId, ImageData frame)
    {
        if (! mParametersSet)
            return null;
        byte[] buffer;
        // Storing again under an ID that is already active overwrites that frame's buffer in place
        // rather than taking another one.
        buffer = mActiveBuffers.get(frameId);
        if (buffer == null)
        {
            if (mAvailableBuffers.size() > 0)
            {
                buffer = mAvailableBuffers.remove(0);
            }
            else
            {
                // Buffers are created lazily and never freed here, so the pool only grows up to
                // the limit.
                if (getTotalBufferCount() < Max_Frame_Buffers)
                    buffer = new byte[mBufferSize];
            }
        }
        if (buffer != null)
        {
            if (frame.mImageData instanceof byte[])
            {
                byte[] b = (byte[])frame.mImageData;
                // The copy length comes from the source, so the source must be no larger than
                // mBufferSize.
                System.arraycopy(b,0,buffer,0,b.length);
            }
            else if (frame.mImageData instanceof ByteBuffer[])
            {
                // Planes are copied back to back into the buffer
                ByteBuffer[] data = (ByteBuffer[])frame.mImageData;
                int offset = 0;
                for (ByteBuffer b : data)
                {
                    // Rewinding lets a buffer that was already read be copied again from its
                    // start.
                    b.rewind();
                    // Each plane is copied at its full capacity, not its limit. For example,
                    // planes of 100 and 50 bytes fill offsets 0 to 99 and then 100 to 149.
                    b.get(buffer,offset,b.capacity());
                    offset += b.capacity();
                }
            }

            mActiveBuffers.put(Integer.valueOf(frameId),buffer);
        }
        return buffer;
    }

    /**
     * Return a byte[] of data for a frame that is stored in internal storage.
     * @param frameId the ID the frame was stored under
     * @return the byte[] for the frame, or null if there is none
     */
    @Nullable
    public byte[] getFrame (int frameId)
    {
        return mActiveBuffers.get(frameId);
    }

    /**
     * Remove a frame from use in internal storage. Its buffer becomes available for reuse.
     * @param frameId the ID the frame was stored under
     */
    public void releaseFrame (int frameId)
    {
        // Releasing an ID that is not active does nothing, so a double release never adds the same
        // buffer twice.
        byte[] buffer = mActiveBuffers.remove(frameId);
        if (buffer != null)
            mAvailableBuffers.add (buffer);

    }

    /**
     * Drop all buffers, both available and active.
     */
    public void resetStorage()
    {
        // Active frames are dropped too, so byte arrays already handed out stop being tracked and
        // are not reused.
        mAvailableBuffers.clear();
        mActiveBuffers.clear();
    }

    /**
     * @return the number of buffers available for reuse
     */
    public int getAvailableBufferCount ()
    {
        return (mAvailableBuffers.size());
    }

    /**
     * @return the number of buffers currently holding frames
     */
    public int getActiveBufferCount ()
    {
        return (mActiveBuffers.size());
    }

    /**
     * Return the total number of buffers, regardless of what they are currently being used for.
     * @return total number of buffers
     */
    public int getTotalBufferCount ()
    {
        return getActiveBufferCount() + getAvailableBufferCount();
    }

    /**
     * Buffers are kept, but storeFrame returns null until setFrameDimensions is called again.
     */
    void clearDimensions()
    {
        mFrameWidth    = 0;
        mFrameHeight   = 0;
        mBufferSize = 0;
        mParametersSet = false;
    }

    private FrameStorage()
    {
        mFrameWidth = 0;
        mFrameHeight = 0;
        mBufferSize = 0;
        mAvailableBuffers = new ArrayList<byte[]>();
        mActiveBuffers = new HashMap<Integer,byte[]>();
        mParametersSet = false;
    }
}
