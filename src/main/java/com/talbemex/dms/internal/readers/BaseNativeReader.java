/*
 * Runs barcode reads on camera frames, either on the caller's thread or on a dedicated reader
 * thread, and converts the configured read region and pixel formats into the values that
 * subclasses need. processImage either calls the subclass's processImageInternal directly or hands
 * the frame to an inner runnable, which keeps at most one pending frame and releases an external
 * frame-in-use semaphore once per frame it accepts or drops. initialize must run before any frames
 * arrive, because it registers with the Scheduler, creates the performance tracker and starts the
 * async thread. uninitialize undoes both.
 */
package com.talbemex.dms.internal.readers;

import android.graphics.RectF;
import android.os.Build;
import android.os.Trace;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;
import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.scheduler.PerformanceTracker;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.utility.FrameRateCalc;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.PayloadCache;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;

@SuppressWarnings("WeakerAccess")
public abstract class BaseNativeReader {
    private static final String TAG = "BaseNativeReader";

    /**
     * Integer division, so the value is 16 ms, not 16.67.
     */
    protected static final long mReaderFrameTimeMs = (1000/60);

    protected CaptureFormat mCaptureFormat = CaptureFormat.YUV420;
    protected DataDictionary mMetadata = new DataDictionary();
    protected BaseReader.ImageSymbology[] mSupportedSymbologies;
    protected FrameRateCalc mFrameRate;
    protected boolean mEnableExtendedDataLogging = false;
    protected boolean mFrameProcessed;
    protected int mSymbologies;
    protected long mInstance;
    protected BaseReader.ReaderError mLastError;
    protected boolean mAsyncReader;
    protected PerformanceTracker mPerformanceTracker;
    protected long mDefaultReadDuration;

    /**
     * The constructor always overwrites this initial value from the reader options.
     */
    private boolean mPerformance_DiscardWhileFocusing = true;
    private String mReaderName;
    private PayloadCache mCache;
    private Scheduler.ReaderType mReaderType;
    private Scheduler.ReaderPriority mPriority;
    /**
     * Normalized 0..1 coordinates of the frame; the default (0,0,1,1) covers the whole image.
     */
    private RectF mReadRegion;
    private Semaphore mFrameAvailable;
    private Thread mReaderThread = null;
    private NativeReaderRunnable mRunnable = null;
    protected boolean mCameraInfoInitialized = false;
    /**
     * Camera orientation in degrees, read once by initializedCameraInfo; until then it stays 0, so
     * the region getters use unrotated axes.
     */
    private int mCameraRotation = 0;

    public BaseNativeReader(String readerName, Scheduler.ReaderType type, int symbologies, ReaderOptions options,
                            CaptureFormat captureFormat, Scheduler.ReaderPriority priority, boolean async)
            throws UnsatisfiedLinkError, SecurityException, ReaderException
    {
        mReaderName = readerName;
        mReaderType = type;
        mSymbologies = symbologies;
        mCache = new PayloadCache();
        mCaptureFormat = captureFormat;
        mPriority = priority;
        mAsyncReader = async;
        mLastError = BaseReader.ReaderError.None;
        mReadRegion = new RectF(0f, 0f, 1f, 1f);

        // Each flag is true only when its option holds exactly "1"; an absent option yields false.
        mEnableExtendedDataLogging = ReaderOptions.isOptionSet(options, "OptionEntry7", "1");
        mPerformance_DiscardWhileFocusing = ReaderOptions.isOptionSet(options, "OptionEntry9", "1");

    }

    public ReadResult processImage(final ImageData imageData, int frameIndex) {
        ReadResult result = null;
        // Set again by processImageInternal() only when it reads this frame.
        mFrameProcessed = false;

        // Async readers return null here; the result is fetched later through getReadResult. An
        // async reader whose initialize has not run yet has no runnable, so it falls through to a
        // synchronous read.
        if (mAsyncReader && (mRunnable != null)) {
            // If we have an async queue, queue the image instead.
            mRunnable.queueImage(imageData, frameIndex);
        } else {
            beginTrace(mReaderName + " sync read");
            result = processImageInternal(imageData, frameIndex, imageData.mIsBitmap);
            endTrace();
        }

        return result;
    }

    protected abstract ReadResult processImageInternal(final ImageData imageData, int frameIndex, boolean isARGB);

    /**
     * Holds one pending frame handed from queueImage to the reader thread; run reads only the
     * image and the frame index.
     */
    private class ReadOperationData<BufferType> {
        ReadOperationData(ImageData<BufferType> imageData, int frameIndex) {
            mImageData = imageData;
            mFrameIndex = frameIndex;
        }

        ImageData<BufferType> mImageData;
        int mFrameIndex;
        public int mHeight;
        public int mWidth;
        boolean mIsBitmap;
        int mRowBytes;
    }

    /**
     * Single-slot consumer: mFrameAvailable counts queued frames, and mData holds the one frame
     * being read.
     */
    private class NativeReaderRunnable implements Runnable {
        private ReadResult mResult;
        @Override
        public void run() {
            while (!mShutdown) {
                try {
                    // Blocks until queueImage releases a permit; an interrupt from shutdownThread
                    // lands in the catch below, so the loop re-checks mShutdown.
                    mFrameAvailable.acquire();

                    beginTrace(mReaderName + " async read");
                    // Like the synchronous path, a bitmap frame is read as ARGB.
                    mResult = processImageInternal(mData.mImageData, mData.mFrameIndex, mData.mImageData.mIsBitmap);
                    endTrace();

                    // Clearing mData before releasing the barrier lets the next queueImage call
                    // accept a frame instead of dropping it.
                    mData = null;
                    mFrameInUse.release();
                }
                catch (InterruptedException e) { }
            }
        }

        private boolean mShutdown;
        private ReadOperationData mData;
        private Semaphore mFrameInUse;

        void setFrameInUseBarrier(Semaphore frameInUseBarrier) {
            mFrameInUse = frameInUseBarrier;
        }

        ReadResult getReadResult() {
            return mResult;
        }

        // Called from processImage() when the reader runs asynchronously.
        void queueImage(final com.talbemex.dms.helpers.camerahelper.ImageData imageData, int frameIndex) {
            // A non-null mData means the thread has not finished the previous frame, so at most
            // one frame is ever pending.
            if (mData == null) {
                // Queue the image
                mData = new ReadOperationData<>(imageData, frameIndex);

                // signal the reader thread that we have an image
                mFrameAvailable.release();
            } else {
                // The reader is processing the last frame it got. Drop this one until we are ready.
                Log.d(TAG, String.format("Dropping frame : %d, type = %s", frameIndex, imageData.mImageFormat.toString()));

                // Signal the scheduler that we dropped a frame.
                mPerformanceTracker.signalFrameDropped(mDefaultReadDuration, true);

                // Release the frame-in-use barrier
                mFrameInUse.release();
            }
        }

        /**
         * Setting the flag, then interrupting, makes a blocked acquire() throw so the loop can
         * exit; join waits at most 1000 ms, so a long read may still be running when this returns.
         */
        void shutdownThread() {
            mShutdown = true;
            mReaderThread.interrupt();
            try {
                mReaderThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the four supported capture formats to integer codes; any other value logs and throws
     * InvalidParameterException instead of returning a code.
     */
    protected int pixelFormatToCore(CaptureFormat imageType) {
        int coreImageType;

        if (imageType == CaptureFormat.YUV420)
            coreImageType = 1;
        else if (imageType == CaptureFormat.ARGB8888)
            coreImageType = 4;
        else if (imageType == CaptureFormat.YUV420P)
            coreImageType = 5;
        else if (imageType == CaptureFormat.SENSOR_RAW)
            coreImageType = 6;
        else {
            String errorMessage = "Invalid parameter (imageType) passed to readMark";
            Log.e(TAG, errorMessage);

            throw new InvalidParameterException(errorMessage);
        }

        return coreImageType;
    }

    /**
     * Converts through CaptureFormat first, so it accepts and rejects the same formats as
     * pixelFormatToCore.
     */
    protected int helperFormatToCore(HelperCaptureFormat imageType) {
        CaptureFormat captureFormat = CaptureFormat.fromHelperFormat(imageType);
        return pixelFormatToCore(captureFormat);
    }

    /**
     * Trace sections exist only from API 18, so on older devices both calls do nothing; each
     * beginTrace must be paired with an endTrace on the same thread.
     */
    protected void beginTrace(String label) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.beginSection(label);
        }
    }

    protected void endTrace() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.endSection();
        }
    }

    /**
     * Subclasses that override this must call super, since the performance tracker and the async
     * thread are created here, and the shouldProcessFrame and strategy methods depend on the
     * tracker.
     */
    @CallSuper
    public void initialize(long defaultReadDuration) throws ReaderException {
        mDefaultReadDuration = defaultReadDuration;

        mPerformanceTracker = Scheduler.getInstance().registerReader(mReaderName,
                mReaderType,
                BaseReader.PerformanceStrategy.Streaming_Managed,
                mPriority);

        // Async readers process frames on their own thread
        if (mAsyncReader) {
            // Starts with zero permits, so the new thread blocks until the first queued frame.
            mFrameAvailable = new Semaphore(0);
            mRunnable = new NativeReaderRunnable();
            mReaderThread = new Thread(mRunnable);
            mReaderThread.start();
        }

        mFrameRate = new FrameRateCalc(mReaderName);
    }

    @CallSuper
    public void uninitialize() {
        Scheduler.getInstance().unregisterReader(mPerformanceTracker);

        // Stop the reader thread
        if (mRunnable != null) {
            // Stops the thread before dropping the references, so a later setFrameInUseSemphore or
            // getReadResult call sees no runnable.
            mRunnable.shutdownThread();
            mRunnable = null;
            mReaderThread = null;
        }
    }

    /**
     * Falls back to rotation 0 when no camera wrapper exists, but still marks the info as
     * initialized.
     */
    protected void initializedCameraInfo() {
        CameraWrapperBase cam = CameraWrapperBase.get();
        if (cam != null) {
            mCameraRotation = cam.getOrientation();
        }

        mCameraInfoInitialized = true;
    }
    public DataDictionary getMetadata() {
        return mMetadata;
    }

    public int getSymbologies() {
        return mSymbologies;
    }

    public boolean isFrameProcessed() {
        return mFrameProcessed;
    }

    public boolean isNewRead(@NonNull Payload payload) {
        return mCache.isNewRead(payload);
    }

    public String getReaderName() {
        return mReaderName;
    }

    public Scheduler.ReaderType getReaderType() {
        return mReaderType;
    }

    public BaseReader.ReaderError getLastError() {
        // Maps a null error to None, so callers never receive null.
        return mLastError != null ? mLastError : BaseReader.ReaderError.None;
    }

    public void clearLastError() {
        mLastError = BaseReader.ReaderError.None;
    }

    public void clearCache() {
        mCache.clearCache();
    }

    public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
        mPerformanceTracker.setPerformanceStrategy(strategy);
    }

    public BaseReader.PerformanceStrategy getPerformanceStrategy() {
        return mPerformanceTracker.getPerformanceStrategy();
    }

    /**
     * Has an effect only after initialize has created the runnable for an async reader; sync
     * readers ignore it.
     */
    public void setFrameInUseSemphore(Semaphore in) {
        // Only asynchronous readers are throttled
        if (mRunnable != null) {
            mRunnable.setFrameInUseBarrier(in);
        }
    }

    /**
     * Returns the most recent async result, which the reader thread overwrites, or null for sync
     * readers.
     */
    public ReadResult getReadResult() {
        return mRunnable != null ? mRunnable.getReadResult() : null;
    }

    @CallSuper
    public void setReadRegion(RectF in) {
        mReadRegion = in;
    }

    /**
     * At 90 or 270 degrees the axes swap. Example: region (0.2, 0.1, 0.8, 0.5) with base 1000
     * gives offset X 200 unrotated but 100 (from top) rotated.
     */
    protected int getReadRegionOffsetX(int baseCoord) {
        float fRegion = mReadRegion.left;
        if ((mCameraRotation == 90) || (mCameraRotation == 270)) {
            fRegion = mReadRegion.top;
        }
        return (Math.round(baseCoord * fRegion));
    }

    protected int getReadRegionOffsetY(int baseCoord) {
        float fRegion = mReadRegion.top;
        if ((mCameraRotation == 90) || (mCameraRotation == 270)) {
            // Rotated, Y is measured from the right edge. For the same region, 1000 * (1 - 0.8)
            // gives 200.
            fRegion = 1f - mReadRegion.right;
        }
        return (Math.round(baseCoord * fRegion));
    }

    /**
     * Rotated, the width uses height(). For the region above, base 1000 gives 400 instead of 600.
     */
    protected int getReadRegionWidth(int baseCoord) {
        float fRegion = mReadRegion.width();
        if ((mCameraRotation == 90) || (mCameraRotation == 270)) {
            fRegion = mReadRegion.height();
        }
        return (Math.round(baseCoord * fRegion));
    }

    protected int getReadRegionHeight(int baseCoord) {
        float fRegion = mReadRegion.height();
        if ((mCameraRotation == 90) || (mCameraRotation == 270)) {
            fRegion = mReadRegion.width();
        }
        return (Math.round(baseCoord * fRegion));
    }

    /**
     * Returns false when the tracker refuses the read, or when discard-while-focusing is on and
     * the camera reports that it is focusing.
     */
    protected boolean shouldProcessFrame() {
        boolean process = mPerformanceTracker.shouldExecuteRead();

        // shouldProcessFrame() currently has 2 "types" of frame skip conditions. 1) mPerformanceTracker.shouldExecuteRead(). 2) mPerformance_DiscardWhileFocusing == true
        // The scheduler is not notified when a frame is dropped because the camera is focusing.
        boolean callNotifyScheduler = true;
        if (process) {
            if (mPerformance_DiscardWhileFocusing) {
                CameraWrapperBase cam = CameraWrapperBase.get();
                if (cam != null) {
                    boolean focusing = cam.isFocusing();
                    process = !focusing;
                    callNotifyScheduler = process;  // don't notify the framework, it is busy setting focus.
                }
            }
        }
        // Every skipped frame is recorded with the tracker. The scheduler is notified only for
        // tracker refusals; a focus skip passes false.
        if (!process) {
            mPerformanceTracker.dropFrame(mDefaultReadDuration, callNotifyScheduler);
        }

        return process;
    }

    public CaptureFormat getCaptureFormat() {
        return mCaptureFormat;
    }

    public void setCaptureFormat(CaptureFormat newFormat) {
        mCaptureFormat = newFormat;
    }
}
