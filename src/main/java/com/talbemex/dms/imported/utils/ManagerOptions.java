package com.talbemex.dms.imported.utils;

import com.talbemex.dms.imported.camerasettings.KBDownload;
import com.talbemex.dms.internal.ReaderOptionsInternal;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.ReaderOptions;

/**
 * The Manager's options, from the latest reader options given: a local camera-settings KB
 * (CameraKbJson), disabling the check-in (OptionEntry2 = "1") and scheduler data logging
 * (OptionEntry6 = "1").
 */
public class ManagerOptions {
    private String mCameraKbJson = null;
    private boolean mDisableCheckIn = false;
    private boolean mLogSchedulerData = false;

    public void parseOptions(ReaderOptions options) {
        // This is replaced on every parse, so options without a CameraKbJson drop an earlier local
        // KB.
        mCameraKbJson = options.getValue(ReaderOptionsInternal.CameraKbJson);
        // Both flags are recomputed on every parse; earlier values are not kept.
        mDisableCheckIn = ReaderOptions.isOptionSet(options, ReaderOptionsInternal.OptionEntry2, "1");
        mLogSchedulerData = ReaderOptions.isOptionSet(options, ReaderOptionsInternal.OptionEntry6, "1");
    }

    public boolean isCameraKbLocal() {
        return mCameraKbJson != null;
    }

    /**
     * @return the local KB, else the downloaded KB file's text, or null when there is neither
     */
    public String getCameraKbJson() {
        if (mCameraKbJson != null) {
            return mCameraKbJson;
        }
        // The file is read on every call, so a newer download is seen without parsing the options
        // again.
        return KBDownload.readKB(KBDownload.getKBFile(SdkInitProvider.getAppContext()));
    }

    public boolean isDisableCheckIn() {
        return mDisableCheckIn;
    }

    public boolean isLogSchedulerDataEnabled() {
        return mLogSchedulerData;
    }
}
