package com.talbemex.dms.readers.image;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.ImageDataHelper;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * ImageReader derives from BaseReader. This class manages the
 * processing of frames or still images taken from the mobile device. The type of media
 * to be read is set as a bit mask.
 *
 * @see ReaderOptions
 */
public class ImageReader extends BaseReader {

    private static final String TAG = "ImageReader";

    protected List<BaseNativeReader> mReaders = new ArrayList<>();

    private boolean mAllowBarcodeBitmapReading;
    private boolean mAllowSmallRegions;
    private CaptureFormat mCaptureFormat;
    private int mFrameNumber;

    private ImageDataHelper mBufferMgr = new ImageDataHelper();

    /**
     * Constructor for the Reader class.
     *
     * @param symbologyMask The symbologies to enable
     * @param options The options to be applied
     * @param captureFormat The format of the images to be processed
     * @throws ReaderException If the symbologies are invalid or a reader module cannot be loaded
     * @see ReaderOptions
     */
    public ImageReader(
            int symbologyMask,
            @Nullable ReaderOptions options,
            @NonNull CaptureFormat captureFormat)
            throws ReaderException {
        super(symbologyMask, options);

        mCaptureFormat = captureFormat;

        initialize();
    }

    @Override
    protected void initialize() throws ReaderException {

        super.initialize();

        mActionLock.lock();
        try {
            // Releasing first drops any native readers from an earlier initialization, so
            // re-initializing does not leave duplicates in mReaders.
            release();

            if (!validateSymbologies(mSymbologyMask, ReaderType.ImageReader)) {
                throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
            }

            if (validateSymbologies(mSymbologyMask, ReaderType.AudioReader)) {
                throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
            }

            // Without the Talbemex symbology, initialization only succeeds when OptionEntry4 is
            // set to "1".
            if (!ImageSymbology.Image_Talbemex.withinMask(mSymbologyMask)) {
                // Talbemex is required unless the OptionEntry4 option is set
                if (!ReaderOptions.isOptionSet(mOptions, "OptionEntry4", "1")) {
                    throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
                }
            }

            mAllowBarcodeBitmapReading = ReaderOptions.isOptionSet(mOptions, "OptionEntry3", "1");
            mAllowSmallRegions = ReaderOptions.isOptionSet(mOptions, "OptionEntry5", "1");
            mFrameNumber = 0;

            // Create the native readers needed for the enabled symbologies
            if (ReaderTalbemex.moduleShouldLoad(mSymbologyMask)) {
                BaseNativeReader reader;
                try {
                    // Talbemex readers are added before barcode readers, so their results come
                    // first in each returned list.
                    reader = new ReaderTalbemex(mSymbologyMask, mOptions, mCaptureFormat, false);
                    mReaders.add(reader);
                } catch (UnsatisfiedLinkError | SecurityException e) {
                    Log.e(TAG, "Unable to load watermark lib", e);
                    throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
                } catch (ReaderException ex) {
                    Log.e(TAG, "Invalid reader parameter specified", ex);
                    throw new ReaderException(ex.getMessage());
                }
            }

            if (ReaderBarcode.moduleShouldLoad(mSymbologyMask)) {
                BaseNativeReader reader;
                try {
                    reader = new ReaderBarcode(mSymbologyMask, mOptions, mCaptureFormat, false);
                    mReaders.add(reader);
                } catch (UnsatisfiedLinkError | SecurityException e) {
                    Log.e(TAG, "Unable to load barcode lib", e);
                    throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
                } catch (ReaderException ex) {
                    Log.e(TAG, "Invalid reader parameter specified", ex);
                    throw new ReaderException(ex.getMessage());
                }
            }

            if (ImageSymbology.Image_Recognition.withinMask(mSymbologyMask)) {
                // Image recognition is reported as an error in the log
                Log.e(TAG, SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec));
            }

            // New readers receive the current managed strategy, since they were created after any
            // earlier setPerformanceStrategy call.
            for (BaseNativeReader rdr : mReaders) {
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
    public void setPerformanceStrategy(PerformanceStrategy strategy) {
        super.setPerformanceStrategy(strategy);
        for (BaseNativeReader reader : mReaders) {
            reader.setPerformanceStrategy(strategy);
        }
    }

    /**
     * Reads data from the specified image using the symbologies configured for this
     * image Readers processing.
     *
     * @param image  The byte array of image data.
     * @param width The width of the frame in pixels
     * @param height The height of the frame in pixels
     * @return The list of ReadResults representing the decoded results for the watermarks
     * and barcodes supplied by the provided readers.
     * @see ReaderOptions
     */
    public List<ReadResult> processImageFrame(@NonNull byte[]image, int width, int height)
            throws ReaderException {
        // Row stride equals width and pixel stride is 1, so the array must hold tightly packed
        // rows.
        ImageData<byte[]> data = new ImageData<>(image, width , height, width, 1, CaptureFormat.toHelperFormat(mCaptureFormat), false);
        return processImageFrame(data);
    }

    /**
     * Reads data from the specified image using the symbologies configured for this
     * image Readers processing.
     *
     * @param imageData  The wrapper class for frame data.
     * @return The list of ReadResults representing the decoded results for the watermarks
     * and barcodes supplied by the provided readers.
     * @see ReaderOptions
     * @see ImageData
     */
    public List<ReadResult> processImageFrame(@NonNull ImageData imageData)
            throws ReaderException {
        List<ReadResult> ret = null;
        ImageDataHelper.ImageBuffer buffer = null;

        mActionLock.lock();
        try {

            // The frame counter is incremented even if the frame is later rejected, and is reset
            // to zero by initialize.
            mFrameNumber += 1;
            mMetadata.clear(true);

            // Byte array frames are copied into a pooled ByteBuffer, because the native readers
            // take ByteBuffer planes.
            if (!(imageData.mImageData instanceof ByteBuffer[])) {
                byte[] data = (byte[]) imageData.mImageData;
                int imageSize = data.length;
                buffer = mBufferMgr.getBuffer(imageSize);
                if (buffer == null) {
                    // A null buffer from the pool means allocation failed; the frame is not
                    // processed.
                    throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                }
                imageData = buffer.createByteBufferImageData(imageData);
            }

            for (BaseNativeReader reader: mReaders) {
                ReadResult readData = reader.processImage(imageData, mFrameNumber);
                if (readData != null) {
                    // The list is created lazily, so the result is null, not empty, when no reader
                    // decodes anything.
                    if (ret == null) {
                        ret = new ArrayList<>();
                    }
                    readData.setIsNewRead(reader.isNewRead(readData.getDecodedPayload()));
                    ret.add(readData);
                }
                // Metadata from every reader is merged even when that reader found nothing.
                mMetadata.merge(reader.getMetadata());
            }
        } finally {
            // Returned to the pool even when a reader throws.
            if (buffer != null) {
                mBufferMgr.releaseBuffer(buffer);
            }
            mActionLock.unlock();
        }

        return ret;
    }

    /**
     * Allows data in a Bitmap to be read using the symbologies configured for this
     * Reader.
     *
     * @param bitmap The bitmap read from
     * @return The list of ReadResults representing the decoded results for the watermarks
     * and barcodes supplied by the provided readers.
     */
    public List<ReadResult> processBitmap(@NonNull Bitmap bitmap)
            throws ReaderException {
        List<ReadResult> ret = null;
        ImageDataHelper.ImageBuffer buffer = null;

        mActionLock.lock();
        try {

            mFrameNumber += 1;

            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_bitmap_format);
            }

            // Make sure the correct image format is set in your Reader
            if (mCaptureFormat != CaptureFormat.ARGB8888) {
                throw new ReaderException(R.string.error_dms_reader_image_wrong_bitmap_format);
            }

            // Barcode symbologies in a bitmap need the barcode bitmap reading option
            if ((mSymbologyMask & All_Barcode_1D_Readers) != 0 && !mAllowBarcodeBitmapReading) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_read_type);
            }

            mMetadata.clear(true);

            int imageSize = bitmap.getByteCount();
            buffer = mBufferMgr.getBuffer(imageSize);
            if (buffer == null) {
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
            }
            // Pixels are copied into the pooled buffer; the bitmap is left unchanged.
            bitmap.copyPixelsToBuffer(buffer.getBuffer());

            ImageData<ByteBuffer[]> imageData = new ImageData<>(
                    buffer.getPlanes(),
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    bitmap.getRowBytes(),
                    1, //Image Data has a 1 byte pixelstride
                    CaptureFormat.toHelperFormat(mCaptureFormat),
                    true); //We want the image reader to treat this image as read-only

            for (BaseNativeReader reader: mReaders) {
                ReadResult readData = reader.processImage(imageData, mFrameNumber);
                if (readData != null) {
                    if (ret == null) {
                        ret = new ArrayList<>();
                    }
                    readData.setIsNewRead(reader.isNewRead(readData.getDecodedPayload()));
                    ret.add(readData);
                }
                mMetadata.merge(reader.getMetadata());
            }
        } finally {
            // Returned to the pool even when a reader throws.
            if (buffer != null) {
                mBufferMgr.releaseBuffer(buffer);
            }
            mActionLock.unlock();
        }

        return ret;
    }

    /**
     * Provides access to read Metadata from the image processing.
     *
     * @return The metadata read by the detector
     * @see DataDictionary
     */
    public DataDictionary getMetadata() {
        // The returned dictionary is cleared at the start of each processed frame.
        return mMetadata;
    }

    /**
     * Sets the region of interest in the image processed.
     *
     * @param rect The region to scan
     * @return The status code
     */
    public ReaderError setImageDetectionRegion(RectF rect) {
        ReaderError error;
        // Small regions are rejected unless OptionEntry5 was set to "1".
        if (!isValidRegion(rect, !mAllowSmallRegions)) {
            error = ReaderError.Error_Invalid_Image_Region;
        } else {
            for (BaseNativeReader reader : mReaders) {
                reader.setReadRegion(rect);
            }
            error = ReaderError.None;
        }

        return error;
    }

    void setBufferManager(ImageDataHelper manager) {
        mBufferMgr = manager;
    }
}
