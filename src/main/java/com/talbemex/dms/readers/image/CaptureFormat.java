package com.talbemex.dms.readers.image;

import com.talbemex.dms.helpers.camerahelper.HelperCaptureFormat;

/**
 * CaptureFormat is an enumeration representing the possible
 * image formats provided to the SDK image readers
 */
public enum CaptureFormat {
    /**
     * 12 bits per pixel, interleaved YUV pixel CaptureFormat
     */
    YUV420,
    /**
     * 32 bits per pixel, interleaved ARGB pixel CaptureFormat with 8 bits per color channel
     */
    ARGB8888,
    /**
     * 12 bits per pixel, planar YUV pixel CaptureFormat
     */
    YUV420P,
    /**
     * Raw sensor data CaptureFormat
     */
    SENSOR_RAW;

    /**
     * Converts this readers CaptureFormat to the cameraHelper CaptureFormat enumeration value
     * @param format the reader CaptureFormat
     * @return the corresponding HelperCaptureFormat value
     */
    public static HelperCaptureFormat toHelperFormat(CaptureFormat format) {
        // Defaults to YUV420 if no case matches, so no value is ever returned as null.
        HelperCaptureFormat helperFormat = HelperCaptureFormat.YUV420;
        // A null format throws NullPointerException at the switch.
        switch (format) {
            case YUV420:
                helperFormat = HelperCaptureFormat.YUV420;
                break;
            case ARGB8888:
                helperFormat = HelperCaptureFormat.ARGB8888;
                break;
            case YUV420P:
                helperFormat = HelperCaptureFormat.YUV420P;
                break;
            case SENSOR_RAW:
                helperFormat = HelperCaptureFormat.SENSOR_RAW;
                break;
            default:
                break;
        }
        return helperFormat;
    }

    /**
     * Converts the HelperCaptureFormat enumeration value to the corresponding
     * CaptureFormat value.
     * @param format the HelperCaptureFormat to convert
     * @return the CaptureFormat value
     */
    public static CaptureFormat fromHelperFormat(HelperCaptureFormat format) {
        // Mirrors toHelperFormat; any unmatched helper value falls back to YUV420.
        CaptureFormat readerFormat = CaptureFormat.YUV420;
        switch (format) {
            case YUV420:
                readerFormat = CaptureFormat.YUV420;
                break;
            case ARGB8888:
                readerFormat = CaptureFormat.ARGB8888;
                break;
            case YUV420P:
                readerFormat = CaptureFormat.YUV420P;
                break;
            case SENSOR_RAW:
                readerFormat = CaptureFormat.SENSOR_RAW;
                break;
            default:
                break;
        }
        return readerFormat;
    }

}
