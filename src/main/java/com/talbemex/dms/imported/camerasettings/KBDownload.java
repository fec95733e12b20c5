package com.talbemex.dms.imported.camerasettings;

import android.content.Context;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the camera-settings KB from the address in the string resource camera_settings_kb_url
 * (empty: nothing is fetched) into the file KBWatcher watches, and keeps the state of the fetch.
 */
public class KBDownload {
    private static final String TAG = "KBDownload";
    /**
     * The same limit applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * The instance is created on first use; the synchronized getInstance keeps it to one.
     */
    private static KBDownload mInstance = null;
    private String mAddress = null;
    /**
     * Volatile because download() writes these on its own thread while the getters read them from
     * other threads.
     */
    private volatile boolean mPending = false;
    private volatile boolean mLastSuccess = false;

    public static synchronized KBDownload getInstance() {
        if (mInstance == null) {
            mInstance = new KBDownload();
        }
        return mInstance;
    }

    /**
     * The downloaded KB: app_camerasettings/CameraSettingsKB_Android.json in the app's data.
     */
    public static File getKBFile(Context context) {
        return new File(context.getDir("camerasettings", Context.MODE_PRIVATE), "CameraSettingsKB_Android.json");
    }

    /**
     * @return the file's text, or null when it can't be read
     */
    public static String readKB(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Decodes the text as UTF-8. A missing or unreadable file gives null instead of an
            // exception.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops at the end of the stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    public boolean isLastDownloadSuccesful() {
        return mLastSuccess;
    }

    public boolean isPendingDownload() {
        return mPending;
    }

    /**
     * Marks a download pending, on the caller's thread, unless one is already pending or no
     * address is set.
     *
     * @return true when the caller must now run download()
     */
    synchronized boolean begin() {
        // A pending download makes this call a no-op, so two fetches never run at once.
        if (mPending) {
            return false;
        }
        // The address is read again on each call, so the resource's current value is used.
        mAddress = SdkInitProvider.getAppContext().getString(R.string.camera_settings_kb_url);
        // An empty address leaves nothing pending, so no thread is started.
        mPending = !mAddress.isEmpty();
        return mPending;
    }

    /**
     * Fetches the KB and replaces the KB file with it in one rename; ends the pending state.
     */
    void download() {
        boolean success = false;
        try {
            Context context = SdkInitProvider.getAppContext();
            HttpURLConnection conn = (HttpURLConnection) new URL(mAddress).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    File file = getKBFile(context);
                    // The download is written to a temporary file first, so a reader of the KB
                    // file never sees it half written.
                    File temp = new File(file.getPath() + ".tmp");
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        copy(in, out);
                    }
                    // A rename that fails counts as a failed download.
                    success = temp.renameTo(file);
                } else {
                    // Any status other than 200 is a failure and leaves the KB file untouched.
                    Log.e(TAG, "KB download failed: HTTP " + conn.getResponseCode());
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "KB download failed", e);
        }
        // The outcome is written before the pending flag is cleared, so a caller that sees nothing
        // pending reads this run's result.
        mLastSuccess = success;
        mPending = false;
    }
}
