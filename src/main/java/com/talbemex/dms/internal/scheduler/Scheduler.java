package com.talbemex.dms.internal.scheduler;

import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.internal.utility.LoggingSet;
import com.talbemex.dms.readers.BaseReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances of Reader will register with the scheduler at startup to receive a PerformanceTracker
 * entry, which they can use to log their performance data asynchronously with the readers.
 *
 * This class is a singleton - only one instance can be created for each module instance, and the
 * class maintains performance data on all running reader instances, so the scheduler can analyze
 * the performance of each reader along with information on the whole system
 *
 * The performance data is gathered at most once per second, and the data structure reports the activity
 * for each interval of the log.
 *
 * <b/>File:</b>    Scheduler
 */
public class Scheduler {

    private static final String TAG = "Scheduler";

    /**
     * This is the number of consecutive idle cycles that must be exceeded before the sleep
     * interval lengthens.
     */
    private static final int Cycles_Required_For_Change = 5;       // Control "gracefulness" of scheduler module changes
    private static final int Read_Threshold             = 2;       // Number of reads per cycle below which a cycle counts as idle

    // How long to sleep the thread on each cycle.  The time it is sleeping depends on whether the
    // cycles are returning data at a reasonable rate (meaning operations getting done). The time
    // the thread sleeps ranges from once per second, up to once per hour.

    private static final long[] Cycle_Length = { 1000, 60000, 3600000 };

    /**
     * This is the largest valid index into Cycle_Length.
     */
    private static final int  Scheduler_Stages = Cycle_Length.length - 1;
    // Assumes minimum sleep time is one second

    private static final boolean Always_Log_Scheduler_Data = false;

    private static Scheduler mInstance;

    private List<PerformanceTracker> mReaders = new ArrayList<>();
    private ElapsedRecordList mHistory = new ElapsedRecordList();
    private List<PerformanceDataListener> mListeners = new ArrayList<>();
    private Thread mThread;

    private final Object mReaderLock = new Object();
    private final Object mListenerLock = new Object();

    private LoggingSet mLogger;
    private boolean mLogSchedulerData;
    private boolean mHeaderDisplayed;
    private int mCycleCount;
    private boolean mShutdown = false;
    private int mSleepTimeIndex = 0;
    private int mBelowThresholdCycles = 0;

    private Map<String, String> mPerfData = new HashMap<>();

    public enum ReaderPriority {
        Realtime,
        High,
        Medium,
        Low,
        NonScheduled    // Ordinal location (value) of name of values must match PerformanceParameters
    }

    public enum ReaderType {
        Audio,
        Talbemex,
        Barcode
    }

    //==============================================================================================

    private Scheduler() {
        initializeLogging();
    }

    //----------------------------------------------------------------------------------------------

    public static synchronized Scheduler getInstance() {

        if(mInstance == null) {
            mInstance = new Scheduler();
        }

        return mInstance;
    }

    //----------------------------------------------------------------------------------------------

    private void initializeLogging() {
        mLogger = new LoggingSet();
        mCycleCount = 0;
        mHeaderDisplayed = false;
        mLogSchedulerData = Always_Log_Scheduler_Data;
    }

    //----------------------------------------------------------------------------------------------

    public synchronized PerformanceTracker registerReader(String name, ReaderType readerType,
                                             BaseReader.PerformanceStrategy strategy, ReaderPriority priority) {
        boolean startThread = false;
        // The tracker calls getInstance in its constructor; this returns the existing instance.
        PerformanceTracker entry = new PerformanceTracker(name, readerType,strategy, priority, mLogger);

        synchronized (mReaderLock) {
            // The first registered reader starts the worker thread.
            if(mReaders.size() == 0) {
                startThread = true;
            }
            mReaders.add(entry);
        }
        if(startThread) {
            startThread();
        }
        return entry;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Synchronized with registerReader, so a reader registering meanwhile waits until the stopped
     * thread has ended and then starts a new one. The worker thread never takes this lock.
     */
    public synchronized void unregisterReader(PerformanceTracker entry) {
        boolean stopThread = false;

        synchronized (mReaderLock) {
            mReaders.remove(entry);
            // Removing the last reader stops the thread and resets the logging state.
            if(mReaders.size() == 0) {
                stopThread = true;
            }
        }
        if(stopThread) {
            stopThread();  // destroying the log each time
        }
    }

    //==============================================================================================

    public interface PerformanceDataListener {
        void publishPerformanceData(ElapsedRecord data);
    }

    public void addPerformanceListener(PerformanceDataListener listener) {
        synchronized (mListenerLock) {
            mListeners.add(listener);
        }
    }

    //----------------------------------------------------------------------------------------------

    public void removePerformanceListener(PerformanceDataListener listener) {
        synchronized (mListenerLock) {
            mListeners.remove(listener);
        }
    }

    //----------------------------------------------------------------------------------------------

    public PerformanceTracker getPerformanceTracker(ReaderType type) {
        PerformanceTracker tracker = null;

        synchronized (mReaderLock) {
            for (PerformanceTracker next : mReaders) {
                if (next.mType == type) {
                    tracker = next;
                    break;
                }
            }
        }
        return tracker;
    }

    //----------------------------------------------------------------------------------------------

    public void setLogSchedulerData(boolean logData) {
        this.mLogSchedulerData = logData;
    }

    //----------------------------------------------------------------------------------------------

    @Nullable
    public Map<String, String> getPerfData() {
        Map<String, String> data = null;

        synchronized (mReaderLock) {
            if(mPerfData.size() != 0) {
                // A copy is returned and the shared map is cleared, so each snapshot is handed out
                // once; null means there was no data.
                data = new HashMap<>(mPerfData);
                mPerfData.clear();
            }
        }
        return data;
    }

    //----------------------------------------------------------------------------------------------

    void nudge() {
        // An interrupt is only sent while the thread is in a long sleep; it makes sleepThread
        // return false and resets to the fast rate.
        if (mSleepTimeIndex != 0) {
            mThread.interrupt();
        }
    }

    //----------------------------------------------------------------------------------------------

    private void startThread() {
        mShutdown = false;
        mThread = new Thread(mRunnable);
        mThread.start();
    }

    //----------------------------------------------------------------------------------------------

    private void stopThread() {
        // The flag is set before the interrupt so the loop exits after waking.
        mShutdown = true;
        mThread.interrupt();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThread = null;
        initializeLogging();
    }

    //----------------------------------------------------------------------------------------------

    private final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            ElapsedRecord totalElapsed = new ElapsedRecord();

            while (!mShutdown) {

                mCycleCount++;

                if(mLogSchedulerData) {
                    // The header is printed on the second cycle or later, after the readers have
                    // registered their logger names.
                    if (!mHeaderDisplayed && mCycleCount > 1) {
                        Log.v(TAG, "Sched: " + mLogger.listNames());
                        mHeaderDisplayed = true;
                    }
                }

                synchronized (mReaderLock) {
                    totalElapsed.clear();
                    mPerfData.clear();
                    for (PerformanceTracker entry : mReaders) {
                        ElapsedRecord rec = entry.updatePerformanceData(Cycle_Length[0]);
                        if (entry.mType == ReaderType.Audio) {
                            // Audio expected time is cleared so it does not add to the combined
                            // expected total.
                            rec.mExpectedTime = 0;
                        }
                        // Reader records cover the same second, so the elapsed span is replaced,
                        // not summed.
                        totalElapsed.add(rec, true);
                        mPerfData.put(entry.getName(), rec.mDataString);
                    }
                    // The same totalElapsed object is added every cycle and cleared on the next
                    // one, so every history entry refers to the latest totals.
                    mHistory.addEntry(totalElapsed);
                }

                // The most typical case is that only the recent history is needed, but Scheduler
                // needs to hold on to the history for cases where the thread hasn't run on a while.

                ElapsedRecord oneSecond = mHistory.getElapsedForSegment(Cycle_Length[0], false);

                synchronized (mListenerLock) {
                    for (PerformanceDataListener listener : mListeners) {
                        listener.publishPerformanceData(oneSecond);
                    }
                }

                if(mLogSchedulerData) {
                    String output = mLogger.listValues();
                    Log.v(TAG, "Sched: " + output);
                }

                // Example: with fewer than 2 reads for 6 cycles in a row, the sleep moves to the
                // next longer interval.
                if (oneSecond.mReadOperations < Read_Threshold) {
                    mBelowThresholdCycles++;
                } else {
                    mBelowThresholdCycles = 0;
                }

                if (mBelowThresholdCycles > Cycles_Required_For_Change) {
                    mBelowThresholdCycles = 0;
                    mSleepTimeIndex++;
                    if(mSleepTimeIndex > Scheduler_Stages) {
                        mSleepTimeIndex = Scheduler_Stages;
                    }
                }

                // An interrupted sleep means activity resumed, so the fast interval is restored.
                if(!sleepThread(Cycle_Length[mSleepTimeIndex])) {
                    mSleepTimeIndex = 0;                // reset to fast interval
                    mBelowThresholdCycles = 0;
                }
            }
        }

        private boolean sleepThread(long time) {
            boolean fullTime = true;
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                fullTime = false;
            }
            return fullTime;
        }
    };
}
