/*
 * Reads image watermarks and smart labels through a native watermark library and turns its JSON
 * output into RawPayload results. The constructor turns options into fields: detection level,
 * sparkles, distance reading, read scale, block output and key material. It then applies their
 * precedence rules, loads the library and calls initialize, which formats the text options and
 * creates the native instance held in mInstance. For each frame, processImageInternal sends raw
 * sensor frames, with their color-correction transform and gains, to the raw entry point, and
 * other frames to the plain one. Once a raw frame has been seen, non-raw frames are no longer
 * read. parseResult fills the shared mMetadata from the JSON and copies it into the ReadResult.
 */
package com.talbemex.dms.internal.readers.imagereader;

import android.graphics.RectF;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Build;
import android.util.Log;
import android.util.Rational;

import com.talbemex.dms.R;
import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;
import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.ReaderOptionsInternal;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.RawPayload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderOptionsExtended;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.nio.ByteBuffer;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderTalbemex extends BaseNativeReader
{
    private static final String TAG = "ReaderTalbemex";
    private static final String Decoder_Name = "ImageTalbemex";
    private static final String SmartLabel_Name = "SmartLabel";
    static private BaseReader.ImageSymbology[] mModuleSymbologies = {
        BaseReader.ImageSymbology.Image_Talbemex,
        BaseReader.ImageSymbology.Image_SmartLabel,
    };

    /**
     * The ordinal is passed to native code as dlsModeIndex, so the order Off=0, Medium=1, High=2
     * is part of that call's contract.
     */
    private enum WatermarkDlsType {Off, Medium, High}
    private WatermarkDlsType mDlsType = WatermarkDlsType.Medium;
    private boolean mReadWM;
    private boolean mUseSparkles;
    private boolean mAlwaysOutputBlocks;
    private int mReadScale;
    /**
     * Becomes true on the first raw frame and is never reset in this class, so any non-raw frame
     * after that is skipped.
     */
    private boolean mProcessRawOnly = false;
    private boolean mDistanceReading;
    /**
     * Set in processImageInternal just before parseResult runs, which logs it as
     * "LogoExecutionTime".
     */
    private long mExecutionTime;

    private byte[] mKeyBlob;
    private String mKeyUser;
    private String mKeyPassword;

    /**
     * Five lines of key="value" separated by CRLF, filled in this order by initialize; a null user
     * or password is formatted by %s as the text "null".
     */
    private final static String Option_Template = "enableDistanceRead=\"%s\"\r\n" +
        "sparkles=\"%s\"\r\n" +
        "readScale=\"%s\"\r\n" +
        "keyUser=\"%s\"\r\n" +
        "keyPass=\"%s\"\r\n";

    /**
     * Constructor.
     * @param mask Symbologies to scan for.
     * @param opts {@link ReaderOptions} object with configuration parameters.
     * @param format Format of images that will be processed.
     * @param enableMultiThreadProcessing Enables multi-threaded processing. Processing is performed asynchronously.
     * @throws UnsatisfiedLinkError Cannot load native libraries.
     * @throws SecurityException Cannot read native libraries.
     */
    public ReaderTalbemex(int mask,
                   ReaderOptions opts,
                   CaptureFormat format,
                   boolean enableMultiThreadProcessing)
        throws UnsatisfiedLinkError, SecurityException, ReaderException
    {
        super(Decoder_Name, Scheduler.ReaderType.Talbemex, mask, opts, format, Scheduler.ReaderPriority.Medium, enableMultiThreadProcessing);
        mSupportedSymbologies = mModuleSymbologies;

        // A watermark found when Image_Talbemex is not in the mask is later discarded in
        // parseResult().
        mReadWM = BaseReader.ImageSymbology.Image_Talbemex.withinMask(mask);

        if (opts != null) {
            // When the option is present, it must be one of three recognised values; any other
            // value makes the constructor throw ReaderException.
            if (opts.getValue("OptionEntry8") != null) {
                String dlsType = opts.getValue("OptionEntry8");
                if (dlsType.equals("OptionValue1")) {
                    mDlsType = WatermarkDlsType.Off;
                } else if (dlsType.equals("OptionValue2")) {
                    mDlsType = WatermarkDlsType.Medium;
                } else if (dlsType.equals("OptionValue3")) {
                    mDlsType = WatermarkDlsType.High;
                } else {
                    throw new ReaderException(R.string.error_dms_reader_invalid_parameter);
                }
            }

            // Key material is read only from ReaderOptionsExtended; with plain ReaderOptions, the
            // blob, user and password stay null.
            if (opts instanceof ReaderOptionsExtended){
                ReaderOptionsExtended optsExtended = (ReaderOptionsExtended) opts;
                mKeyBlob = optsExtended.getValueBytes(ReaderOptionsInternal.OptionEntryKB);
                mKeyUser = opts.getValue("OptionEntryUN");
                mKeyPassword = opts.getValue(ReaderOptionsInternal.OptionEntryPS);
            }

            mDistanceReading = ReaderOptions.isOptionSet(opts, "ExtendedReadRange",
                "1");
            mUseSparkles = ReaderOptions.isOptionSet(opts, "OptionEntry11",
                "1");
            mAlwaysOutputBlocks = ReaderOptions.isOptionSet(opts, "OptionEntry13",
                "1");
            // Defaults to 0 when "OptionEntry14" is absent or unusable.
            mReadScale = ReaderOptions.getIntegerValue(opts,
                "OptionEntry14", 0);
        } else {
            // With null options, sparkles, block output and read scale keep their field defaults
            // of false and 0.
            mDistanceReading = false;
        }

        // These two checks must stay in this order: a raw format first turns sparkles off, so it
        // never forces the detection level off. For example, sparkles requested with SENSOR_RAW
        // keeps Medium, while sparkles with another format becomes Off.
        if (format == CaptureFormat.SENSOR_RAW) {
            mUseSparkles = false;
        }

        if (mUseSparkles) {
            mDlsType = WatermarkDlsType.Off;
        }

        System.loadLibrary("ImageWatermark");
        initialize(mReaderFrameTimeMs);
    }

    @Override
    public void initialize(long readDurationMS) throws ReaderException {
        // Any exception during setup, including one from native initialization, is only logged.
        // The mInstance check below then turns a zero handle into a ReaderException.
        try {
            super.initialize(readDurationMS);
            // Distance (temporal) reading is sent as false whenever sparkles are on, regardless of
            // the "ExtendedReadRange" option.
            boolean sTemporal = mDistanceReading;
            if (mUseSparkles) {
                sTemporal = false;
            }

            // Locale.US keeps the formatted option text the same whatever the device locale is.
            String sOptions = String.format(Locale.US, Option_Template,
                Boolean.toString(sTemporal),
                Boolean.toString(mUseSparkles),
                Integer.toString(mReadScale),
                mKeyUser,
                mKeyPassword);
            mInstance = nativeInitialize(mSymbologies,
                pixelFormatToCore(mCaptureFormat),
                mDlsType.ordinal(), sOptions, mKeyBlob);
            Log.d(TAG, "mInstance=" + Long.toString(mInstance));
        }
        catch (Exception ex)
        {
            Log.e(TAG, String.valueOf(ex.getMessage()));
        }
        if (mInstance == 0) {
            throw new ReaderException(R.string.error_dms_reader_internal);
        }
    }
    public void uninitialize() {
        // Releases the native instance and zeroes the handle so it is not used after release.
        super.uninitialize();
        nativeUninitialize(mInstance);
        mInstance = 0;
    }

    @Override
    public void setReadRegion(RectF region) {
        super.setReadRegion(region);
        // Sends the region edges to the native instance, which must already exist; a null region
        // throws NullPointerException when its fields are read.
        nativeSetImageRegion(mInstance, region.left, region.top, region.right, region.bottom);
    }

    /**
     * Returns true as soon as the mask contains either the watermark or the smart-label symbology.
     */
    static public boolean moduleShouldLoad(int mask) {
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
    protected ReadResult processImageInternal(ImageData image, int frameNumber, boolean isBitmap)
    {
        ReadResult retval = null;
        // Any exception while processing a frame is logged and the frame yields null.
        try {
            mMetadata.clear(false);
            if (shouldProcessFrame() || isBitmap) {
                TimeEntry perfEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, mDefaultReadDuration);

                mFrameProcessed = true;
                mMetadata.setValue("FrameNumber", frameNumber);

                String retJSONString = null;
                if (image.mImageFormat == HelperCaptureFormat.SENSOR_RAW) {
                    mProcessRawOnly = true;

                    float[] transform = null;
                    float[] gain = null;

                    // The camera2 CaptureResult keys need API level 21 or higher; on older devices
                    // transform and gain stay null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Capture metadata is preferred. The image's own transform and gains are
                        // used only when there is no metadata and both of them are present.
                        if (image.mCaptureMeta != null) {
                            ColorSpaceTransform colorSpace =
                                image.mCaptureMeta.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
                            if (colorSpace != null) {
                                // The color transform is a 3x3 matrix of nine Rationals, copied
                                // row by row and converted to floats; the gains are the four R,
                                // G_even, G_odd, B channel values.
                                Rational[] rg = new Rational[9];
                                transform = new float[9];
                                colorSpace.copyElements(rg, 0);
                                for (int i = 0; i < rg.length; i++) {
                                    transform[i] = rg[i].floatValue();
                                }
                            }
                            RggbChannelVector chan = image.mCaptureMeta.get(CaptureResult.COLOR_CORRECTION_GAINS);
                            if (chan != null) {
                                gain = new float[4];
                                chan.copyTo(gain, 0);
                            }
                        } else if ((image.mGains != null) && (image.mTransform != null)) {
                            transform = image.mTransform;
                            gain = image.mGains;
                        }
                    }
                    try {
                        // Assumes the raw image data is a ByteBuffer array. An
                        // IllegalStateException from a buffer the camera has already closed drops
                        // only this frame; other exceptions reach the outer catch.
                        ByteBuffer[] planes = (ByteBuffer[]) image.mImageData;

                        retJSONString = nativeReadImageRaw(mInstance, planes[0],
                            image.mWidth, image.mHeight, image.mRowBytes, 0, frameNumber, transform, gain);
                    }  catch (IllegalStateException ex) {
                        Log.d(TAG, "Image dropped due to hardware closing it unexpectedly");
                    }

                } else if (!mProcessRawOnly && (image.mImageData instanceof ByteBuffer[])) {
                    ByteBuffer[] planes = (ByteBuffer[]) image.mImageData;

                    retJSONString = nativeReadImage(mInstance, planes[0],
                        image.mWidth, image.mHeight, image.mRowBytes,
                        helperFormatToCore(image.mImageFormat),
                        frameNumber);
                }

                long execTime = mPerformanceTracker.endOperation(perfEntry);
                // provide execution time
                mExecutionTime = execTime;
                if (mEnableExtendedDataLogging) {
                    mMetadata.setValue("Elapsed_ImageTalbemex", execTime);
                }
                perfEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);

                retval = parseResult(retJSONString);

                mPerformanceTracker.endOperation(perfEntry);
            }
        }  catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        return retval;
    }


    /**
     * Returns a result only when the JSON parses and reports a found mark that the mask allows. A
     * null string may instead write block locations into mMetadata without producing a result.
     */
    private ReadResult parseResult(String retJSONString) {

        ReadResult retval = null;

        if (mEnableExtendedDataLogging) {
            mMetadata.setValue("LogoExecutionTime", Long.toString(mExecutionTime));
        }

        if (retJSONString != null) {
            try {
                JSONObject result = new JSONObject(retJSONString);
                // Any non-zero "eCoreReadResult" counts as a found mark.
                boolean foundMark = (result.getInt("eCoreReadResult") != 0);

                // mReadWM tracks only Image_Talbemex, so a mask with only Image_SmartLabel never
                // produces a result from this path.
                if (foundMark && !mReadWM) {
                    foundMark = false;
                    Log.d(TAG, "CPM: Found watermark without icon, discarding");
                }

                if (foundMark)
                {
                    // Each getX call throws JSONException when its key is missing; the catch below
                    // then returns null, and any values already written stay in mMetadata until
                    // the next clear.
                    String cpmPath = result.getString("strPayloadPath");
                    boolean privateRsrc = result.getBoolean("PayloadIsPrivate");
                    RawPayload basicPayload = new RawPayload(cpmPath, privateRsrc);
                    mMetadata.setValue("Reader", result.getString("eCategory"));
                    mMetadata.setValue("Decode_ImageTalbemex", basicPayload.getPayloadString());
                    // The same payload string is recorded under both decode keys whichever
                    // category was read.
                    mMetadata.setValue("Decode_SmartLabel", basicPayload.getPayloadString());

                    mMetadata.setValue("ImageTalbemexFrameNumber", result.getInt("nFrameIndex"));
                    mMetadata.setValue("ImageTalbemex_Scale", result.getDouble("meta_fineScale"));
                    mMetadata.setValue("ImageTalbemex_Rotation", result.getDouble("meta_rotationDegrees"));
                    mMetadata.setValue("ImageTalbemex_DESVersion", result.getString("DES"));

                    if (mEnableExtendedDataLogging) {
                        mMetadata.setValue("ImageTalbemex_PayloadId", result.getInt("meta_payloadId"));
                        mMetadata.setValue("ImageTalbemex_SignalStrength", result.getInt("meta_relativeSignalStrength"));
                        mMetadata.setValue("ImageTalbemex_MessageCorrelation", result.getInt("meta_messageCorrelation"));
                        mMetadata.setValue("ImageTalbemex_CenterX", result.getInt("meta_centerX"));
                        mMetadata.setValue("ImageTalbemex_CenterY", result.getInt("meta_centerY"));
                        mMetadata.setValue("ImageTalbemex_FineScale", result.getDouble("meta_fineScale"));
                        mMetadata.setValue("ImageTalbemex_CoarseScale", result.getInt("meta_coarseScale"));
                        mMetadata.setValue("ImageTalbemex_FineLocationX", result.getInt("meta_fineLocationX"));
                        mMetadata.setValue("ImageTalbemex_FineLocationY", result.getInt("meta_fineLocationY"));
                        mMetadata.setValue("ImageTalbemex_TimeToReadMicroseconds", result.getInt("meta_timeToReadMicroseconds"));
                    }
                    // Sparkle output fields are required in the JSON whenever sparkles are
                    // enabled; if one is missing, the whole result is dropped.
                    if (mUseSparkles) {
                        mMetadata.setValue("ImageTalbemex_BlockLocations", result.getString("block_locations"));
                        mMetadata.setValue("ImageTalbemex_MarkLocationArray", result.getString("mark_location_array"));
                        mMetadata.setValue("ImageTalbemex_NumMarks", result.getInt("num_marks"));
                    }
                    // Copies the metadata so that clearing it on the next frame does not change
                    // this result.
                    retval = new ReadResult(basicPayload, mMetadata.copy(), true);
                }
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
                Log.e(TAG, "Invalid JSON data returned from the image native detector");
            }
        } else if (mAlwaysOutputBlocks) {
            // With no detection result, the block layout is still fetched from the native
            // instance, but it only stays in mMetadata because no ReadResult is returned.
            String blockData = nativeGetImageRegion(mInstance);
            if (blockData != null) {
                mMetadata.setValue("ImageTalbemex_BlockLocations", blockData);
            }
        }

        return retval;
    }

    /**
     * options is the text built from Option_Template, and keyBlob may be null when no extended
     * options were given.
     */
    private native long nativeInitialize(int mask, int coreFormat, int dlsModeIndex, String options, byte[] keyBlob);
    private native void nativeUninitialize(long instance);
    private native String nativeGetVersion();
    private native String nativeReadImage(long instance, ByteBuffer planes, int width, int height, int rowBytes,
        int coreFormat, int frameNumber);
    private native String nativeReadImagePlanar(long instance,
        ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane,
        int width, int height,int yRowBytes, int uRowBytes, int vRowBytes,
        int frameNumber);
    /**
     * orientation is always passed as 0 here; the transform and gains arrays may be null when no
     * color data was found.
     */
    private native String nativeReadImageRaw(long instance,
        ByteBuffer plane, int width, int height, int rowBytes,
        int orientation, int frameNumber,
        float[] coloTransform, float[] colorGains);
    private native boolean nativeSetImageRegion(long instance, float left, float top, float right, float bottom);
    private native String nativeGetImageRegion(long instance);

}
