/*
 * Base for readers. It holds the symbology bitmask, options, a metadata dictionary, a fair lock,
 * the performance strategy and the app context, and it checks in with the Manager singleton on
 * construction. Each symbology enum constant pairs a display name with one bit; masks are built by
 * ORing those bits and tested with AND. Helpers check that a mask holds at least one symbology of
 * a reader type and that a region lies inside unit coordinates.
 */
package com.talbemex.dms.readers;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.concurrent.locks.ReentrantLock;

public class BaseReader
{
    /**
     * Bit 24, the same value as ID_AUDIO_TALBEMEX.
     */
    public static final int All_Audio_Readers = 0x01000000;
    /**
     * The OR of the 1D bits 0x10 through 0x800 (0xFF0) plus ITF GTIN-14 (0x80000) and ITF variable
     * (0x100000), giving 0x180FF0.
     */
    public static final int All_Barcode_1D_Readers = 0x00180FF0;
    /**
     * Adds the QR code bit: 0x180FF0 | 0x10000 = 0x190FF0.
     */
    public static final int All_Barcode_Readers = 0x00190FF0;
    /**
     * Adds the Talbemex image bit 0x1 to the barcode set; SmartLabel (0x2) and recognition
     * (0x40000) are not part of it, and the next constant holds the same value.
     */
    public static final int All_Image_Readers = 0x00190FF1;
    public static final int All_Local_Image_Readers = 0x00190FF1;

    /**
     * Zero has no bits, so Undefined never matches a mask and never changes a mask it is added to.
     */
    private static final int ID_UNDEFINED = 0;

    private static final int ID_IMAGE_TALBEMEX = 0x1;
    private static final int ID_IMAGE_SMARTLABEL = 0x2;
    private static final int ID_IMAGE_1D_UPCA = 0x10;
    private static final int ID_IMAGE_1D_UPCE = 0x20;
    private static final int ID_IMAGE_1D_EAN13 = 0x40;
    private static final int ID_IMAGE_1D_EAN8 = 0x80;
    private static final int ID_IMAGE_1D_CODE39 = 0x100;
    private static final int ID_IMAGE_1D_CODE128 = 0x200;
    private static final int ID_IMAGE_1D_DATABAR = 0x400;
    private static final int ID_IMAGE_1D_DATABAR_EXPANDED = 0x800;
    private static final int ID_IMAGE_RECOGNITION = 0x40000;
    private static final int ID_IMAGE_QRCODE = 0x10000;
    private static final int ID_IMAGE_1D_ITF_GTIN_14 = 0x80000;
    private static final int ID_IMAGE_1D_ITF_VARIABLE = 0x100000;

    /**
     * 1 << 24 is 0x01000000, above every image bit, so audio and image symbologies can share one
     * mask.
     */
    private static final int ID_AUDIO_TALBEMEX = 0x1 << 24;

    protected enum ReaderType {
        ImageReader,
        AudioReader,
    }

    /**
     * The smallest width and height, as a fraction of the full 0..1 span, that isValidRegion
     * accepts when size checking is on.
     */
    private static final float Minimum_Region_Dimension = 0.15f;

    public enum ReaderError
    {
        None,
        Error_No_Valid_Symbology,
        Error_Invalid_Symbology,
        Error_Unsupported_Audio_Format,
        Error_Unsupported_Bitmap_Format,
        Error_Wrong_Format_Specified,
        Error_Unsupported_Read_Type,
        Error_Allocation_Failed,
        Error_Missing_Module,
        @Deprecated
        Error_Missing_Image_Recognition_Server,
        @Deprecated
        Error_Missing_Image_Recognition_Key,
        @Deprecated
        Error_Network,
        Error_Invalid_Image_Region,
        Error_Not_Initialized,

        Error_Internal,
    }
    public enum PerformanceStrategy {
        Streaming_Managed,
        Streaming_Unmanaged,
        File,
    }

    protected ReaderOptions mOptions;
    protected DataDictionary mMetadata;
    protected int mSymbologyMask;
    protected ReentrantLock mActionLock;
    protected PerformanceStrategy mManagedPerformance = PerformanceStrategy.Streaming_Managed;
    protected Context mContext = SdkInitProvider.getAppContext();


    /**
     * A non-null options object is pushed to the shared Manager, and null leaves the Manager's
     * settings alone. The lock is fair, so it favours the longest-waiting thread.
     */
    public BaseReader(int symbologyMask, @Nullable ReaderOptions options) throws ReaderException {
        mSymbologyMask = symbologyMask;
        mOptions = options;

        this.mMetadata=new DataDictionary();
        this.mActionLock = new ReentrantLock(true);

        Manager mgr = Manager.getInstance();

        if (mOptions != null) {
            mgr.setManagerOptions(mOptions);
        }

        // Runs on every reader construction, after any options have been applied.
        mgr.checkInWithMotherShip();
    }

    public interface Symbology {
        String getName();
        int getBitmaskValue();
        boolean withinMask(int readerMask);
        int addSymbology(int readerMask);
    }
    /**
     * Each constant carries a different single bit, so any combination fits in one int mask
     * without collisions.
     */
    public enum ImageSymbology implements Symbology {
        Image_Talbemex("Image Talbemex", ID_IMAGE_TALBEMEX),
        Image_SmartLabel("SmartLabel®", ID_IMAGE_SMARTLABEL),
        Image_1D_UPCA("UPC A", ID_IMAGE_1D_UPCA),
        Image_1D_UPCE("UPC E", ID_IMAGE_1D_UPCE),
        Image_1D_EAN13("EAN 13", ID_IMAGE_1D_EAN13),
        Image_1D_EAN8("EAN 8", ID_IMAGE_1D_EAN8),
        Image_1D_Code39("Code 39", ID_IMAGE_1D_CODE39),
        Image_1D_Code128("Code 128", ID_IMAGE_1D_CODE128),
        Image_1D_DataBar("DataBar", ID_IMAGE_1D_DATABAR),
        Image_1D_DataBar_Expanded("DataBar Expanded", ID_IMAGE_1D_DATABAR_EXPANDED),
        Image_QRCode("QR Code", ID_IMAGE_QRCODE),
        Image_1D_ITF_GTIN_14("ITF GTIN 14", ID_IMAGE_1D_ITF_GTIN_14),
        Image_1D_ITF_Variable("ITF Variable", ID_IMAGE_1D_ITF_VARIABLE),
        @Deprecated
        Image_Recognition("Image Recognition", ID_IMAGE_RECOGNITION),
        ;

        protected final String mName;
        protected final int mId;

        ImageSymbology(String name, int id) {
            mName = name;
            mId = id;
        }

        @Override
        public String getName() {
            return mName;
        }
        public int getBitmaskValue() {
            return mId;
        }
        /**
         * True when this bit is set in the mask, e.g. UPC E 0x20 & 0x00190FF0 = 0x20, which is
         * non-zero, so the result is true.
         */
        public boolean withinMask(int readerMask) {
            return (mId & readerMask) != 0;
        }
        /**
         * ORs the bit in, so a mask that already holds this symbology is left as it is.
         */
        public int addSymbology(int readerMask) {
            return getBitmaskValue() | readerMask;
        }
    }
    public enum AudioSymbology implements Symbology {
        Audio_Talbemex("Audio Talbemex", ID_AUDIO_TALBEMEX),
        ;

        protected final String mName;
        protected final int mId;

        AudioSymbology(String name, int id) {
            mName = name;
            mId = id;
        }

        @Override
        public String getName() {
            return mName;
        }
        public int getBitmaskValue() {
            return mId;
        }
        public boolean withinMask(int readerMask) {
            return (mId & readerMask) != 0;
        }
        public int addSymbology(int readerMask) {
            return getBitmaskValue() | readerMask;
        }
    }
    public enum UndefinedSymbology implements Symbology {
        Undefined("Undefined", ID_UNDEFINED),
        ;

        protected final String mName;
        protected final int mId;

        UndefinedSymbology(String name, int id) {
            mName = name;
            mId = id;
        }

        @Override
        public String getName() {
            return mName;
        }
        public int getBitmaskValue() {
            return mId;
        }
        public boolean withinMask(int readerMask) {
            // Always false for the one constant here, since its id is 0.
            return (mId & readerMask) != 0;
        }
        public int addSymbology(int readerMask) {
            return getBitmaskValue() | readerMask;
        }
    }
    @CallSuper
    public void release() {
    }

    /**
     * Returns 0 for no arguments; a symbology given twice counts once, see addSymbology.
     */
    public static int buildSymbologyMask(Symbology ... symbologies) {
        int result = 0;

        // Example: Image_1D_UPCA then Image_QRCode gives 0 | 0x10 = 0x10, then 0x10 | 0x10000 =
        // 0x10010.
        for (Symbology sym : symbologies) {
            result = sym.addSymbology(result);
        }

        return result;
    }

    @CallSuper
    protected void initialize() throws ReaderException {

    }

    @Nullable
    public ReaderOptions getReaderOptions()
    {
        return mOptions;
    }

    /**
     * The options are replaced before initialize() runs, so if a subclass's initialize throws, the
     * new options are already in place.
     */
    public void setReaderOptions(ReaderOptions options) throws ReaderException {
        this.mOptions = options;
        this.initialize();
    }

    public int getActiveSymbologies() {
        return mSymbologyMask;
    }

    @CallSuper
    public void setPerformanceStrategy(PerformanceStrategy strategy) {
        mManagedPerformance = strategy;
    }
    public void clearCache() {
    }
    /**
     * True as soon as one symbology of the requested type has its bit in the mask. Bits of the
     * other type are ignored, so an audio-only mask fails for ImageReader, and a mask of 0 fails
     * for both.
     */
    protected boolean validateSymbologies(int symbolMask, ReaderType type) {
        boolean result = false;

        switch (type) {
            case ImageReader:
                for (Symbology img : ImageSymbology.values()) {
                    if (img.withinMask(symbolMask)) {
                        result = true;
                        break;
                    }
                }
                break;

            case AudioReader:
                for (Symbology audio : AudioSymbology.values()) {
                    if (audio.withinMask(symbolMask)) {
                        result = true;
                        break;
                    }
                }
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Coordinates are fractions of the frame, and any edge outside [0,1] or any inverted pair of
     * edges fails. Equal edges pass this first test but fail the size test when it is on.
     */
    protected boolean isValidRegion(RectF region, boolean checkRegionSize) {
        boolean result = true;

        if ( (    (region.left < 0.0f) || (region.right > 1.0f) ||
                  (region.top < 0.0f) || (region.bottom > 1.0f) ) ||
             (    (region.left > region.right) || (region.top > region.bottom) ) ) {
            result = false;
        }
        if (checkRegionSize) {
            // Example: left 0.2 and right 0.3 give width 0.1, which is below 0.15, so the result
            // is false.
            if (region.width() < Minimum_Region_Dimension || region.height() < Minimum_Region_Dimension) {
                result = false;
            }
        }

        return result;
    }
}
