package com.talbemex.dms.helpers.camerahelper;

/*
 * Image formats that camera frames can be captured in.
 */
public enum HelperCaptureFormat {
    /**
     * Formats a capture can be tagged with.
     */
    YUV420,
    ARGB8888,
    YUV420P,
    SENSOR_RAW
}
