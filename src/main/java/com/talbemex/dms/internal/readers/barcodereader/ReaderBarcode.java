/*
 * Decodes 1D barcodes and QR codes from camera frames by passing the first image plane and a
 * read-region crop to a native library, then turning the string it returns into a ReadResult. The
 * constructor reads the options, loads the library and calls initialize, which creates the native
 * instance whose handle in mInstance every later native call uses; uninitialize releases it. For
 * each frame, processImageInternal stores the frame size and read-region offsets, calls the native
 * reader, and hands the result string to parseResult. parseResult reads those stored values to
 * move barcode corner points into full-frame coordinates, so the two must run in that order on the
 * same frame. mMetadata is shared per-frame state: it is cleared at the start of each frame and
 * copied into the result.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;
import android.util.Log;

import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.nio.ByteBuffer;
import java.util.List;

public class ReaderBarcode extends BaseNativeReader
{
    private static final String TAG = "ReaderBarcode";
    private static final String Decoder_Name = "Barcode";
    /**
     * Defaults to 0 in the constructor and is replaced only when the "InvertedReadInterval" option
     * parses as an integer; initialize sends it to the native instance.
     */
    private int mInvertedReadInterval;
    private boolean mRequireConsecutive;
    /**
     * Written for each frame in processImageInternal and read back in parseResult, so they
     * describe only the frame most recently passed to the native reader.
     */
    private int mOffsetX, mOffsetY, mFrameHeight, mFrameWidth;
    private int mDiscard = 0;

    /**
     * Symbologies this module can decode; the constructor uses them as mSupportedSymbologies and
     * the static moduleShouldLoad scans them against a mask.
     */
    private static BaseReader.ImageSymbology[] mModuleSymbologies = {
        BaseReader.ImageSymbology.Image_1D_UPCA,
                BaseReader.ImageSymbology.Image_1D_UPCE,
                BaseReader.ImageSymbology.Image_1D_EAN13,
                BaseReader.ImageSymbology.Image_1D_EAN8,
                BaseReader.ImageSymbology.Image_1D_Code39,
                BaseReader.ImageSymbology.Image_1D_Code128,
                BaseReader.ImageSymbology.Image_1D_DataBar,
                BaseReader.ImageSymbology.Image_1D_DataBar_Expanded,
                BaseReader.ImageSymbology.Image_QRCode,
                BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14,
                BaseReader.ImageSymbology.Image_1D_ITF_Variable
    };

    /**
     * Constructor.
     *
     * @param mask  Mask of interested symbologies.
     * @param opts   {@link ReaderOptions} object with configuration parameters.
     * @param format Format of images that will be processed.
     * @param enableMultiThreadProcessing Enables multi-threaded processing. Processing is performed asynchronously.
     * @throws UnsatisfiedLinkError Cannot load native libraries.
     * @throws SecurityException    Cannot read native libraries.
     */
    public ReaderBarcode(int mask,
                         ReaderOptions opts,
                         CaptureFormat format,
                         boolean enableMultiThreadProcessing) throws UnsatisfiedLinkError, SecurityException, ReaderException
    {
        super(Decoder_Name, Scheduler.ReaderType.Barcode, mask, opts, format, Scheduler.ReaderPriority.Medium, enableMultiThreadProcessing);
        mSupportedSymbologies = mModuleSymbologies;

        // The library must be loaded before initialize runs at the end of the constructor, because
        // initialize calls native methods that would otherwise throw UnsatisfiedLinkError.
        System.loadLibrary("ImageBarcode");

        mRequireConsecutive = true;
        mInvertedReadInterval = 0;

        if (opts != null) {
            String value = opts.getValue("InvertedReadInterval");
            if (value != null) {
                Integer integerValue = null;
                // A non-numeric value such as "abc" throws NumberFormatException, which is
                // swallowed, so integerValue stays null and the interval keeps its default of 0.
                try {
                    integerValue = Integer.valueOf(value);
                } catch (NumberFormatException ex) {
                }
                if (integerValue != null) {
                    mInvertedReadInterval = integerValue.intValue();
                }
            }
        }
        // Overrides the default of true with the negation of the "OptionEntry1" check against "0";
        // it must be set before initialize, which passes it to the native instance.
        mRequireConsecutive = !ReaderOptions.isOptionSet(opts, "OptionEntry1",
                "0");

        mOffsetX = 0;
        mOffsetY = 0;
        initialize(mReaderFrameTimeMs);
    }

    @Override
    public void initialize(long readDurationMS) throws ReaderException {
        super.initialize(readDurationMS);
        // Creates the native instance for the symbologies in mSymbologies; the options are applied
        // only after the handle exists, because nativeSetOptions needs it.
        mInstance = nativeInitialize(mSymbologies);
        nativeSetOptions(mInstance, mInvertedReadInterval, mRequireConsecutive);
    }

    /**
     * Can be used to determine if the native module should be loaded or not.
     *
     * @param mask  Mask of interested symbologies
     * @return true If reader is required or not.
     */
    public static boolean moduleShouldLoad(int mask)
    {
        // Static, so callers can check a mask before constructing the reader. It returns true at
        // the first module symbology inside the mask and false when the mask covers none of them.
        boolean readerRequired = false;
        for (BaseReader.ImageSymbology symbology: mModuleSymbologies) {
            if (symbology.withinMask(mask)) {
                readerRequired = true;
                break;
            }
        }

        return readerRequired;
    }

    @Override
    public void uninitialize() {
        super.uninitialize();
        // Frees the native instance, then zeroes the handle so it is not reused after release.
        nativeUninitialize(mInstance);
        mInstance = 0;
    }

    @Override
    protected ReadResult processImageInternal(ImageData image, int frameNumber, boolean isBitmap) {
        ReadResult retval = null;

        // Camera information is set up lazily when the first frame arrives.
        if (!mCameraInfoInitialized) {
            initializedCameraInfo();
        }

        // Clears the previous frame's values so that they do not appear in this frame's result.
        mMetadata.clear(false);
        // Raw sensor frames are never decoded here and yield null.
        if (image.mImageFormat != HelperCaptureFormat.SENSOR_RAW) {
            // Bitmaps skip the frame-rate gating in shouldProcessFrame and are always read.
            if (shouldProcessFrame() || isBitmap) {
                TimeEntry perfEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, mDefaultReadDuration);

                mFrameProcessed = true;

                mMetadata.setValue("FrameNumber", frameNumber);
                String barcodeData;
                mFrameWidth = image.mWidth;
                mFrameHeight = image.mHeight;
                // The offsets are the read region's origin in the frame; they go to the native
                // call and are later added to the returned corner points.
                mOffsetX = getReadRegionOffsetX(image.mWidth);
                mOffsetY = getReadRegionOffsetY(image.mHeight);
                // Only a ByteBuffer array is accepted, and only plane 0 is read. Any other input
                // logs an error and leaves barcodeData null, which parseResult turns into a null
                // result.
                if (image.mImageData instanceof ByteBuffer[]) {
                    ByteBuffer[] planes = (ByteBuffer[]) image.mImageData;
                    if (planes != null && planes.length > 0) {
                        barcodeData = nativeReadImage(mInstance,
                            planes[0],
                            image.mWidth, image.mHeight, image.mRowBytes,
                            mOffsetX, mOffsetY,
                            getReadRegionWidth(image.mWidth), getReadRegionHeight(image.mHeight),
                            pixelFormatToCore(mCaptureFormat),
                            frameNumber);
                    } else {
                        barcodeData = null;
                        Log.e(TAG, "Invalid image format in barcode reader");
                    }
                } else {
                    barcodeData = null;
                    Log.e(TAG, "Invalid image format in barcode reader");
                }
                // The reading timer is closed on both the success and error paths, so the elapsed
                // time is recorded even when nothing was decoded.
                long execTime = mPerformanceTracker.endOperation(perfEntry);
                if (mEnableExtendedDataLogging) {
                    mMetadata.setValue("Elapsed_Barcode", execTime);
                }
                perfEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);

                //Verify detection was successful and data is available.
                retval = parseResult(barcodeData);

                mPerformanceTracker.endOperation(perfEntry);
            }
        }
        return retval;
    }

    /**
     * Returns null unless the string is non-null, parses, reports a found barcode and yields
     * barcode data; only then is a Payload built from the barcode's path.
     */
    private ReadResult parseResult(String barcodeData) {
        ReadResult readResult = null;

        if (barcodeData != null) {
            NativeQRBarData nativeQRBarData = new NativeQRBarData();
            if (nativeQRBarData.parseJson(barcodeData) && nativeQRBarData.foundBarcode()) {
                BarcodeLocation barcodeLocation = nativeQRBarData.getLocation();
                QRBarResult barResult = nativeQRBarData.getBarcodeData();
                if (barResult != null) {
                    PayloadBarcode barcode = new PayloadBarcode(barResult);
                    Payload payload = new Payload(barcode.getCpmPath());
                    mMetadata.setValue("Decode_Barcode", payload.getPayloadString());

                    // Corner points are processed only when extended data logging is on and a
                    // location was parsed.
                    if (barcodeLocation != null && mEnableExtendedDataLogging) {
                        boolean locationFound = false;
                        List<Point> locationPoints = barcodeLocation.getPoints();
                        if (locationPoints != null) {
                            // Moves each point in place by the read-region offset. For example,
                            // with offset (100, 50), a point (10, 20) becomes (110, 70).
                            if (mOffsetX != 0 || mOffsetY != 0) {
                                for (Point point: locationPoints) {
                                    point.offset(mOffsetX, mOffsetY);
                                }
                            }
                            // The location is kept when at least one shifted point lies inside the
                            // frame. In a 640-wide frame, x = 639 counts as inside and x = 640
                            // does not.
                            for (Point point: locationPoints) {
                                if (point.x >= 0 && point.x < mFrameWidth && point.y >= 0 && point.y < mFrameHeight)
                                {
                                    locationFound = true;
                                    break;
                                }
                            }
                            if (locationFound) {
                                mMetadata.setValue("BarcodeLocation", locationPoints);
                            } else {
                                Log.i(TAG, "BC: no location pts within frame");
                            }
                        }
                    }

                    // Copies the metadata so that clearing it on the next frame does not change
                    // this result.
                    readResult = new ReadResult(payload, mMetadata.copy(), true);
                }
            }
        }

        return readResult;
    }
    private native long nativeInitialize(int mask);
    private native void nativeUninitialize(long instance);
    private native String nativeGetVersion();
    private native void nativeSetOptions(long instance, int invertedReadInterval, boolean requireConsecutive);
    /**
     * The origin and region size describe the crop to read inside the full width by height buffer,
     * and rowBytes gives the stride between rows.
     */
    private native String nativeReadImage(long instance, Object image,
        int width, int height,
        int rowBytes,
        int originX, int originY, int regionWidth, int regionHeight,
        int pixelFormat, int frameNumber);
    private native String nativeReadImagePlanar(long instance,
        ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane,
        int width, int height,int yRowBytes, int uRowBytes, int vRowBytes,
        int originX, int originY, int regionWidth, int regionHeight);

}
