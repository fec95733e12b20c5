package com.talbemex.dms.readers.image;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.FrameStorage;
import com.talbemex.dms.internal.NotificationCompleteListener;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.ImageDataHelper;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Abstract base class for Video Capture Readers. Derived classes used when
 * processing image frames from video feed.
 */
public abstract class VideoCaptureReader extends BaseCaptureReader {

    // Log cat tag.
    private static final String                 TAG = "VideoCaptureReader";

    // List of the individual readers that comprise this reader.
    protected List<BaseNativeReader>            mReaders = new ArrayList<>();

    // Processed frame count
    private int                                 mFrameNumber;

    // Buffer manager used to allocate frame buffers.
    private ImageDataHelper mBufferMgr = new ImageDataHelper();

    // In use semaphore used to prevent multiple instances of the same frame from being submitted to the modules
    // simultaneously.
    private Semaphore                           mFrameInUse;

    //Frame storage to verify image type regional association
    private FrameStorage                        mFrameStorage;

    // Option field tp allow/prevent small detected regions
    private boolean                             mAllowSmallRegions;

    // Flag used to enable/disable extended data meta data.
    private boolean                             mEnableExtendedDataLogging;

    // Format of the images to be processed by this reader.
    private CaptureFormat                       mFrameFormat;

    /**
     * Constructor.
     *
     * @param symbologies the symbology mask.
     * @param options the initialization options.
     * @param frameFormat the expected format of the frame data.
     */
    public VideoCaptureReader(int symbologies, @Nullable ReaderOptions options, @NonNull CaptureFormat frameFormat)
            throws ReaderException {
        super(symbologies, options);

        mFrameFormat = frameFormat;

        // Metadata is cleared once its notification has completed.
        NotificationCompleteListener listener = new NotificationCompleteListener() {
            @Override
            public void onStatusNotifyComplete(DataDictionary metadata) {
                metadata.clear(true);
            }
        };
        // The detector clears each metadata dictionary after listeners are notified, so listeners
        // must copy any value they want to keep.
        mDetector.setNotificationCompleteListener(listener);

        // Get reference to the storage object.
        mFrameStorage = FrameStorage.getInstance();

        // Create individual readers and initialize.
        initialize();
    }

    @Override
    protected void initialize() throws ReaderException {
        super.initialize();

        mActionLock.lock();
        try {

            // Release any existing readers and reset frame counter.
            release();
            mFrameNumber = 0;

            // Validate the symbology selections.
            if (!validateSymbologies(mSymbologyMask, ReaderType.ImageReader)) {
                throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
            }

            // A mask that validates as an audio reader is rejected outright, even if it also has
            // image symbologies.
            if (validateSymbologies(mSymbologyMask, ReaderType.AudioReader)) {
                throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
            }

            // Calls to this method are only permitted to include Watermark.
            if (!BaseReader.ImageSymbology.Image_Talbemex.withinMask(mSymbologyMask) && (!ReaderOptions.isOptionSet(mOptions, "OptionEntry4", "1"))) {
                throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
            }

            // Create reader for handling watermark detection.
            if (ReaderTalbemex.moduleShouldLoad(mSymbologyMask)) {
                try {
                    BaseNativeReader reader = new ReaderTalbemex(mSymbologyMask, mOptions, mFrameFormat, true);
                    mReaders.add(reader);
                } catch (UnsatisfiedLinkError | SecurityException e) {
                    Log.e(TAG, "Unable to load watermark lib", e);
                    throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
                } catch (ReaderException ex) {
                    Log.e(TAG, "Invalid reader parameter specified", ex);
                    throw new ReaderException(ex.getMessage());
                }
            }

            // Create reader for handling barcode detection.
            if (ReaderBarcode.moduleShouldLoad(mSymbologyMask)) {
                try {
                    BaseNativeReader reader = new ReaderBarcode(mSymbologyMask, mOptions, mFrameFormat, true);
                    mReaders.add(reader);
                } catch (UnsatisfiedLinkError | SecurityException e) {
                    Log.e(TAG, "Unable to load watermark lib", e);
                    throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
                } catch (ReaderException ex) {
                    Log.e(TAG, "Invalid reader parameter specified", ex);
                    throw new ReaderException(ex.getMessage());
                }
            }

            // Image recognition not currently supported when implementing a CaptureReader.
            if (BaseReader.ImageSymbology.Image_Recognition.withinMask(mSymbologyMask)) {
                Log.e(TAG, SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec));
            }

            // Option to allow small detection regions.
            mAllowSmallRegions = ReaderOptions.isOptionSet(mOptions, "OptionEntry5", "1");

            // Extract option to enablement collection of extended performance data from Scheduler.
            mEnableExtendedDataLogging = ReaderOptions.isOptionSet(mOptions, "OptionEntry7", "1");

            // A new zero-permit semaphore is shared by all readers; it must be replaced after
            // release() so stale permits from earlier frames cannot satisfy the next acquire.
            mFrameInUse = new Semaphore(0);

            for (BaseNativeReader rdr: mReaders) {
                rdr.setFrameInUseSemphore(mFrameInUse);
                rdr.setPerformanceStrategy(mManagedPerformance);
            }
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void release() {
        mActionLock.lock();
        try {
            for (BaseNativeReader reader : mReaders) {
                reader.uninitialize();
            }
            mReaders.clear();

            // Frame storage and pooled buffers are reset together with the readers so no buffer
            // sized for an old frame survives.
            mFrameStorage.resetStorage();

            mBufferMgr.clear();

            super.release();

        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void clearCache() {
        super.clearCache();

        for (BaseNativeReader reader : mReaders) {
            reader.clearCache();
        }
    }

    @Override
    public void setPerformanceStrategy(@NonNull PerformanceStrategy performance) {
        super.setPerformanceStrategy(performance);

        for (BaseNativeReader reader : mReaders) {
            reader.setPerformanceStrategy(performance);
        }
    }

    /**
     * Allows application to provide an image frame for processing.
     *
     * @param imageFrame the image frame to add.
     * @param frameWidth the frame width.
     * @param frameHeight the frame height.
     */
    public void processImageFrame(@NonNull byte [] imageFrame, int frameWidth, int frameHeight) throws ReaderException {
        ImageData<byte[]> imageData = new ImageData<>(imageFrame, frameWidth, frameHeight, frameWidth, /* Bytes per pixel */ 1, CaptureFormat.toHelperFormat(mFrameFormat), false);
        processImageFrame(imageData);
    }

    /**
     * Allows application to provide an image frame for processing.
     *
     * @param image ImageData object used to pass the image to the SDK
     */
    @SuppressWarnings("unchecked")
    public void processImageFrame(@NonNull ImageData image) throws ReaderException {

        mActionLock.lock();
        try {

            ArrayList<ReadResult> readResults = null;
            int supported = 0;
            ImageDataHelper.ImageBuffer buffer = null;

            // Clear previous data
            mMetadata.clear(true);
            int imageDataBufferCapacity = 0;
            // ByteBuffer[] frames are passed through as-is; only byte[] frames are copied into a
            // pooled buffer, which is why buffer stays null for the first kind.
            if(image.mImageData instanceof ByteBuffer[]) {
               // Ignore
            } else {
                // Handle image data in byte[] buffer
                byte[] imageInBytes = (byte[]) image.mImageData;
                int size = imageInBytes.length;
                // Check if we have a suitable buffer available
                buffer = mBufferMgr.getBuffer(size);

                // A null buffer means the pool could not supply one of the requested size; the
                // frame is then rejected before the frame counter changes.
                if (buffer == null) {
                    throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                }

                // Convert provided image frame into a ByteBuffer object and save for later use.
                image = buffer.createByteBufferImageData(image);
            }
            // Get aggregated ByteBuffer capacity
            ByteBuffer[] imageDataBuffer = (ByteBuffer[]) image.mImageData;
            // Capacity is summed across planes, e.g. a 640x480 Y plane of 307200 plus two 76800
            // chroma planes gives 460800.
            for(ByteBuffer plane: imageDataBuffer) {
                imageDataBufferCapacity += plane.capacity();
            }

            // Push frame and size data into storage object.
            mFrameStorage.setFrameDimensions(image.mWidth, image.mHeight, imageDataBufferCapacity, CaptureFormat.fromHelperFormat(image.mImageFormat));

            // Increment frame number after validation.
            mFrameNumber++;

            // Push image frame into the reader modules.
            for (BaseNativeReader reader : mReaders) {
                // Each reader gets the same frame number; the count is bumped only after buffer
                // allocation and storage setup succeed, so a failed frame does not advance it.
                reader.processImage(image, mFrameNumber);
            }

            // Wait until all modules have completed processing the frame. Once acquire is satisfied, frame
            // can be replaced.
            try {
                // Blocks until every reader has released one permit for this frame; the semaphore
                // starts at zero, so with two readers this waits for two releases. An interrupt is
                // only logged, and results are then read even if some readers have not finished.
                mFrameInUse.acquire(mReaders.size());
            } catch (InterruptedException e) {
                Log.e(TAG, "NRR: Await interrupted", e);
            }

            // Proceed, now all modules have concluded processing.

            for (BaseNativeReader reader : mReaders) {

                // Check and report if the most recently provided image frame successfully read data.
                ReadResult readResult = reader.getReadResult();

                // Keep track of symbologies that scanned frame - enables performance determination.
                if (reader.isFrameProcessed()) {
                    // The mask gathers the symbologies of every reader that actually processed
                    // this frame; zero means no reader did and the frame is reported as dropped.
                    supported |= reader.getSymbologies();
                }

                if (readResult != null) {

                    if (readResults == null) {
                        readResults = new ArrayList<>();
                    }

                    // Flag the read result as to whether or not it constitutes a new read.
                    boolean isNewRead = reader.isNewRead(readResult.getDecodedPayload());
                    readResult.setIsNewRead(isNewRead);

                    // Save provided image frame for possible later use.
                    if ((!readResult.isFrameStored()) && (image.mImageFormat != HelperCaptureFormat.SENSOR_RAW)) {
                        readResult.storeImageFrame(image);
                    }

                    // The result already holds a copy of the reader's metadata; this carries its
                    // stored frame into the frame's metadata, which releases it after notifying.
                    reader.getMetadata().merge(readResult.getMetadata());

                    // Generate array with all newly decoded reads.
                    readResults.add(readResult);
                } else {
                    // Check to see if the most recent call returned an error. Report back to the application if so.
                    ReaderError readerError = reader.getLastError();
                    if (readerError != ReaderError.None) {
                        // Errors are only checked when there is no result, and cleared after
                        // notifying so the same error is not reported on later frames.
                        notifyOfError(reader.getLastError());
                        reader.clearLastError();
                    }
                }

                // Push values to metadata
                mMetadata.merge(reader.getMetadata());
            }

            // Release the image buffer.
            if (buffer != null) {
                // The pooled buffer is returned only after all readers have finished and results
                // have copied what they need.
                mBufferMgr.releaseBuffer(buffer);
            }

            // Report any decodes to the application.
            if (readResults != null) {
                notifyOfReadResults(readResults);
            }

            // Report detected symbologies and frame status to calling application
            mMetadata.setValue("SymbologiesProcessed", supported);
            mMetadata.setValue("FrameDropped", supported == 0);

            // Add scheduler performance data if extended data logging enabled.
            if (mEnableExtendedDataLogging) {
                Map<String, String> schedulerData = Scheduler.getInstance().getPerfData();
                if (schedulerData != null) {
                    for (String key : schedulerData.keySet()) {
                        mMetadata.setValue("Scheduler_" + key, schedulerData.get(key));
                    }
                }
            }

            // Report the metadata to the application.
            notifyListeners(mMetadata, true);
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Sets the region of imageMatrix to read within
     *
     * @param rect Coordinates normalized to the imageMatrix coord system.
     * @return Error_Invalid_Image_Region if the region is not valid, None otherwise.
     */
    public ReaderError setImageDetectionRegion(RectF rect) {
        ReaderError retError;
        // Small regions are rejected unless OptionEntry5 was set to "1" at initialization.
        if (!isValidRegion(rect, !mAllowSmallRegions)) {
            retError = ReaderError.Error_Invalid_Image_Region;
        } else {
            for (BaseNativeReader reader : mReaders) {
                reader.setReadRegion(rect);
            }

            retError = ReaderError.None;
        }

        return retError;
    }

    /**
     * Package access. Replaces the buffer manager used to allocate frame buffers.
     * @param bufferMgr Buffer manager object
     */
    void setBufferManager(ImageDataHelper bufferMgr) {
        // Replaces the pool used by processImageFrame; the old pool is not cleared here.
        mBufferMgr = bufferMgr;
    }
}
