package com.talbemex.dms.imported.utils;

import android.content.Context;
import android.util.Log;

import com.talbemex.dms.imported.resolver.DeviceInfo;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

/**
 * Usage metrics. No metrics service is named, so the one-time app check-in and each read are
 * recorded in the log, while reporting is enabled.
 */
public class Metrics {
    private static final String TAG = "Metrics";
    private static Metrics mInstance;

    /**
     * Volatile so that a change made on one thread is seen by reporting on another. Reporting
     * starts enabled.
     */
    private volatile boolean mEnabled = true;

    private Metrics() {
    }

    public static synchronized Metrics getInstance() {
        if (mInstance == null) {
            mInstance = new Metrics();
        }
        return mInstance;
    }

    public void enableMetricReporting(boolean enable) {
        mEnabled = enable;
    }

    /** The app and device check-in, with the mobile fields of DeviceInfo. */
    public void reportOneTimeAppMetrics() {
        Context context = SdkInitProvider.getAppContext();
        // The context is null until SdkInitProvider.onCreate has run, and nothing is logged then.
        if (mEnabled && context != null) {
            Log.i(TAG, "check-in " + new DeviceInfo(context).buildDeviceInfo(true));
        }
    }

    public void reportReadMetric(Payload payload) {
        // A null payload is ignored.
        if (mEnabled && payload != null) {
            Log.i(TAG, "read " + payload.getSymbology().getName() + " " + payload.getPayloadString());
        }
    }
}
