/*
 * Adds result, error and status fan-out to BaseReader, with subclasses supplying onRead and
 * onError. The protected notify methods send status snapshots, decoded results and errors through
 * a ReaderNotify built around this reader. Status listeners live in one list that add, remove and
 * notifyListeners share.
 */
package com.talbemex.dms.readers;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.ReaderNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCaptureReader extends BaseReader
{
    private List<StatusListenerInterface> mStatusListeners = new ArrayList<>();

    protected ReaderNotify mDetector;

    public abstract void onRead(List<ReadResult> imageData);
    public abstract void onError(ReaderError errorCode);

    public BaseCaptureReader(int symbologyMask, @Nullable ReaderOptions options)
            throws ReaderException {
        super(symbologyMask, options);
        // The detector is created only after the BaseReader constructor returns, so it does not
        // exist during that constructor.
        mDetector = new ReaderNotify(this);
    }

    @CallSuper
    public void release()
    {
        super.release();
    }

    public void addStatusListener(@NonNull StatusListenerInterface statusListener)
    {
        mStatusListeners.add(statusListener);
    }

    public void removeStatusListener(@NonNull StatusListenerInterface statusListener)
    {
        mStatusListeners.remove(statusListener);
    }

    /**
     * When there are no listeners, no copy is made. Otherwise one shallow copy is shared by every
     * listener, so later puts or clears on results do not reach them.
     */
    protected void notifyListeners(DataDictionary results, boolean isFinished) {
        if (mStatusListeners.size() != 0) {
            DataDictionary imageFrameResults = new DataDictionary(results);

            for (StatusListenerInterface listener : mStatusListeners) {
                mDetector.notifyListener(listener, imageFrameResults, isFinished);
            }
        }
    }

    /**
     * Each decoded payload is reported to Metrics before the list goes to the detector. A null
     * list skips the metrics but is still forwarded.
     */
    protected void notifyOfReadResults(List<ReadResult> results)
    {
        if (results != null) {
            for (ReadResult capture : results) {
                Metrics.getInstance().reportReadMetric(capture.getDecodedPayload());
            }
        }
        mDetector.notifyOfReadResults(results);
    }

    protected void notifyOfError(ReaderError errorCode)
    {
        mDetector.notifyOfError(errorCode);
    }
}
