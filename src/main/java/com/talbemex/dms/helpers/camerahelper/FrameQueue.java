package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * simple queue implementation for capturing frame while the reader is processing
 * remember the frame and return it for processing when asked for it.
 * Template here is the type of data buffer used for capturing frames.
 * @param <DataType>
 */
class FrameQueue<DataType extends Object> implements  Cloneable {

    private final static String TAG = "FrameQueue";

    // popFrame blocks on this until a frame is pushed (or the reader is stopped)
    private final Semaphore mFrameAvailable;

    private final ReentrantLock mFrameLock;

    private static FrameQueue gQueue = null;
    /**
     * Single shared instance; getInstance casts it to whichever buffer type the caller uses.
     */
    private final static FrameQueue<?> mInstance = new FrameQueue<>();

    // Recycled buffers, queue is used instead of ArrayList because it is thread safe
    public final ConcurrentLinkedQueue<DataType> mReturnFrames;

    /**
     * Instance initializer filling a static field: runs for every construction, not once per
     * class.
     */
    static Method mCloner;
    {
        try {
            // clone is protected, so only the declared-method lookup finds it.
            mCloner = Object.class.getDeclaredMethod("clone");
            mCloner.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
    }

    @SuppressWarnings("unchecked")
    public  DataType Clone(DataType obj)  {
        try {
            // Returns null if reflection fails; callers must handle a missing copy.
            return (DataType)mCloner.invoke(obj);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    private FrameQueue()
    {
        mReturnFrames = new ConcurrentLinkedQueue<>();
        mShutdown = false;
        mFrameLock = new ReentrantLock();
        // Starts at zero permits so the first pop blocks until a push or stopReader.
        mFrameAvailable = new Semaphore(0);

    }
    /**
     * Also drains the semaphore, so no permit left from earlier pushes or a stop lets a later pop
     * return at once with a null frame.
     */
    public  void reset()
    {
        mShutdown = false;
        mFrameAvailable.drainPermits();
        mWaitingFrame = null;
        mReadingFrame = null;
        mReturnFrames.clear();
    }

    public static FrameQueue<?> getInstance()
    {
        return mInstance;
    }

    private DataType mReadingFrame; // no queue for processed frames, we replace one before processing...

    private DataType mWaitingFrame; // pushed frame that has not been picked up by the reader yet.

    private int mBytesPerRow;
    private int mPixelStride;

    public void setParameters(int width, int height, int rowstride, int pixelstride)
    {
        // Size change is only logged; buffers are not resized here.
        if(mSize.x != width || mSize.y != height)
            Log.v(TAG, "***** image parameters changed!!!!! ******");
        mSize.x = width;
        mSize.y = height;
        mBytesPerRow = rowstride;
        mPixelStride = pixelstride;
    }

    private final Point mSize = new Point();

    public Point getSize()
    {
        return mSize;
    }

    public int getRowStride()
    {
        return mBytesPerRow;
    }
    public int getPixelStride()
    {
        return mPixelStride;
    }

    public boolean isFrameWaiting() { return mWaitingFrame != null; }

    // feeder thread pushes frame on the queue and remembers the
    //  size/parameters of the frame being provided.
    // returns the waiting frame that was replaced (null if there was none), which happens when the worker
    //  thread isn't able to keep up.
    public DataType pushFrame(DataType incomingFrame, int width, int height, int bytesPerRow, int pixelStride) {
        DataType previousFrame;

        mFrameLock.lock();

        try {
            setParameters(width, height, bytesPerRow, pixelStride);
            previousFrame    = mWaitingFrame;
            mWaitingFrame    = incomingFrame;
            // A new frame supersedes the one being read, so getLastFrame will prefer the waiting
            // frame.
            mReadingFrame    = null;
            // One permit per waiting frame; a push that replaces a waiting frame adds none, so a
            // pop never finds the slot empty.
            if (previousFrame == null) mFrameAvailable.release();
        } finally {
            mFrameLock.unlock();
        }

        return previousFrame;
    }

    // same as above, but keeps the current frame parameters.
    @SuppressWarnings("unused")
    public DataType pushFrame(DataType incomingFrame) {
        DataType previousFrame;

        mFrameLock.lock();

        try {
            previousFrame = mWaitingFrame;
            mWaitingFrame = incomingFrame;
            mReadingFrame = null;
            if (previousFrame == null) mFrameAvailable.release();
        } finally {
            mFrameLock.unlock();
        }

        return previousFrame;
    }

    // blocks until a frame is available, then hands the waiting frame to the reader
    // and remembers it as the frame being read.
    // returns null when interrupted or shutting down.
    private boolean mShutdown;
    public DataType popFrame() {
        try {
            mFrameAvailable.acquire();
        }
        catch (InterruptedException e) {
            Log.v(TAG,"FQ: frame aquire interrupted");
            return null;
        }

        // Checked after waking so stopReader's extra permit ends the reader with null.
        if(mShutdown) return null;

        DataType frame;

        mFrameLock.lock();


        try {
            frame = mWaitingFrame;
            // Kept as the reading frame so getLastFrame can still copy it after the pop.
            mReadingFrame = mWaitingFrame;
            mWaitingFrame = null;
        } finally {
            mFrameLock.unlock();
        }

        return frame;
    }

    // returns a copy of the latest frame.
    // this may or may not be the same frame returned by the last pop.
    @SuppressWarnings("unchecked")
    public DataType getLastFrame() {
        // get the latest frame and set up for copy.
        // if there is a new frame waiting, use it otherwise
        // use the last one picked up.  If there isn't one return null.
        DataType frame = mWaitingFrame;
        // Falls back to the frame being read and clears it, so a second call moves on to the
        // return queue.
        if (frame == null) {
            frame = mReadingFrame;
            mReadingFrame = null;
        }

        // Last resort: peeks a buffer queued for return without removing it.
        if (frame == null)
            frame = mReturnFrames.peek();

        if(frame == null) return null;

        DataType ret = null;

        if(mShutdown) return null;

        mFrameLock.lock();
        try {
            // Copy is made under the lock so pushFrame cannot swap frames mid-copy.
            ret =  Clone(frame);
        } catch(OutOfMemoryError e) {
            Log.e(TAG,"FQ: Out of memory error while storing frame");
            return ret;
        } catch(Exception e)
        {
            e.printStackTrace();
            return null;
        } finally {
            mFrameLock.unlock();
        }
        return ret;
    }

    public boolean isShuttingDown()
    {
        return mShutdown;
    }

    public void queueFrameForReturn(DataType frame)
    {
        mReturnFrames.add(frame);
    }

    public void stopReader() {
        mShutdown = true;
        // Wakes a reader blocked in popFrame so it can see the shutdown flag.
        mFrameAvailable.release();
    }
    public void cleanupPendingFrames() {
        mWaitingFrame = null;
        mReadingFrame = null;
        mReturnFrames.clear();
    }
}
