/*
 * Times one reader's operations, decides frame by frame whether the reader should run, and adapts
 * how often it skips. A reader calls startOperation and then endOperation on the returned entry,
 * or calls dropFrame or signalFrameDropped for frames it did not read; all of these end up in a
 * TimeEntryList. The scheduler thread periodically calls updatePerformanceData, which summarises
 * the latest period, writes values to the shared LoggingSet, moves the skip rate within the bounds
 * for the reader's priority, and trims old entries. shouldExecuteRead applies that skip rate using
 * two frame counters.
 */
package com.talbemex.dms.internal.scheduler;

import android.support.annotation.NonNull;

import com.talbemex.dms.internal.utility.LoggingSet;
import com.talbemex.dms.readers.BaseReader;

import java.util.Locale;

/**
 * The PerformanceTracker class maintains the performance data for recent activity for one reader
 * operation. 
 *
 * <b/>File:</b>    PerformanceTracker
 */
public class PerformanceTracker {

    private static final String TAG = "PerformanceTracker";

    /**
     * Suffixes appended to the reader name to form the six logger names registered in the
     * constructor.
     */
    private static final String Entry_Read           = " Read";
    private static final String Entry_Dropped_Sched  = " Dropped - scheduler";
    private static final String Entry_Dropped_Perf   = " Dropped - perf";
    private static final String Entry_PerfRate       = " Perf Rate";
    private static final String Entry_PerfTarget     = " Perf Target";
    private static final String Entry_SkipRate       = " Skip Rate";

    private String mName;
    Scheduler.ReaderType mType;
    private BaseReader.PerformanceStrategy mStrategy;
    private Scheduler.ReaderPriority mPriority;
    private int mPriorityOrdinal;
    /**
     * Filled by endOperation and dropFrame, summarised and trimmed by updatePerformanceData, and
     * emptied by getTimeData.
     */
    private TimeEntryList mEntries = new TimeEntryList();
    /**
     * Number of frames that must pass after an executed read before the next read runs; 0 means
     * every frame runs.
     */
    private int mCurrentSkipRate;
    private LoggingSet mLogger;
    private int mLogId_Read;
    private int mLogId_Drop_Sched;
    private int mLogId_Drop_Perf;
    private int mLogId_Perf;
    private int mLogId_Target;
    private int mLogId_Skip;
    private Scheduler mScheduler;

    /**
     * Frame counter, advanced by shouldExecuteRead for managed readers and by signalFrameDropped,
     * and the frame number of the last read allowed to run.
     */
    private int mFrameNumber;
    private int mLastFrameProcessed;

    private static final boolean Log_Performance_Data = false;

    // The following arrays determine the performance bounds for each level of reader priority.
    //
    // A reader operation is skipped if the number of frames since the reader operation was
    // last executed is not greater than the skip value. The current skip rate is kept within the
    // bounds for the priority of the reader, and is adjusted based on the utilization over the
    // most recent measurement interval.

    private static final PerformanceParameters[] mParameters = {
            new PerformanceParameters(0, 0, 1.2f),      //  Realtime - do not skip, never will be at target
            new PerformanceParameters(1, 4, 0.8f),      //  High
            new PerformanceParameters(2, 6, 0.75f),     //  Medium
            new PerformanceParameters(3, 8, 0.4f),      //  Low
            new PerformanceParameters(0, 0, 0.0f)       //  NonScheduled - never skipped
    };

    PerformanceTracker(@NonNull String name, Scheduler.ReaderType readerType, BaseReader.PerformanceStrategy strategy,
                       Scheduler.ReaderPriority priority, LoggingSet logger) {

        // mParameters is indexed by priority ordinal, so each ReaderPriority value needs an entry
        // in the same position.
        if (Scheduler.ReaderPriority.values().length != mParameters.length)
            throw new AssertionError("Mismatched array");

        mName = name;
        mType = readerType;
        mStrategy = strategy;
        mPriority = priority;
        mPriorityOrdinal = mPriority.ordinal();
        // Starts at the least skipping the priority allows; Realtime and NonScheduled have both
        // bounds at 0, so their rate never moves.
        mCurrentSkipRate = mParameters[mPriorityOrdinal].mMinSkipLevel;      // determines level of skipping
        mLogger = logger;

        mLogId_Read = mLogger.addLogger(mName + Entry_Read);
        mLogId_Drop_Sched = mLogger.addLogger(mName + Entry_Dropped_Sched);
        mLogId_Drop_Perf = mLogger.addLogger(mName + Entry_Dropped_Perf);
        mLogId_Perf = mLogger.addLogger(mName + Entry_PerfRate);
        mLogId_Target = mLogger.addLogger(mName + Entry_PerfTarget);
        mLogId_Skip = mLogger.addLogger(mName + Entry_SkipRate);
        mScheduler = Scheduler.getInstance();
    }

    //----------------------------------------------------------------------------------------------

    public ElapsedRecord getTimeData() {
        // Sums every stored entry regardless of age and empties the list, so the next
        // updatePerformanceData sees only later entries.
        return mEntries.getElapsedRecordForAllEntries();
    }

    //----------------------------------------------------------------------------------------------

    public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
        this.mStrategy = strategy;
    }

    //----------------------------------------------------------------------------------------------

    public BaseReader.PerformanceStrategy getPerformanceStrategy() {
        return mStrategy;
    }

    //----------------------------------------------------------------------------------------------

    public String getName() {
        return mName;
    }

    //----------------------------------------------------------------------------------------------

    public TimeEntry startOperation(TimeEntry.TimeEntryType type, long expectedDuration) {
        // The entry holds its start time until endOperation completes it, and it is not stored
        // until then.
        return new TimeEntry(expectedDuration, type);
    }

    //----------------------------------------------------------------------------------------------

    public long endOperation(TimeEntry entry) {
        // Completing must come first, because it sets the timestamp and turns the start time into
        // a duration before the entry is stored. The nudge interrupts the scheduler thread when it
        // is in one of its longer sleeps, which sends it back to one-second cycles.
        entry.completeTimeOp();
        mEntries.addEntry(entry);
        mScheduler.nudge();
        return entry.getElapsedMs();
    }

    //----------------------------------------------------------------------------------------------

    public void dropFrame(long expectedDuration, boolean scheduler) {
        TimeEntry.TimeEntryType type = scheduler ? TimeEntry.TimeEntryType.Dropped_Scheduler : TimeEntry.TimeEntryType.Dropped_Perf;
        // A dropped frame is stored with zero elapsed time but with its expected duration, so it
        // adds to expected time and to the dropped counts.
        TimeEntry entry = new TimeEntry(0, expectedDuration, type);
        mEntries.addEntry(entry);
    }
    //----------------------------------------------------------------------------------------------

    public void signalFrameDropped(long expectedDuration, boolean scheduler) {
        dropFrame(expectedDuration, scheduler);
        // Unlike dropFrame, this also advances the frame counter used by shouldExecuteRead.
        mFrameNumber++;
    }

    //----------------------------------------------------------------------------------------------

    public boolean shouldExecuteRead() {
        boolean shouldExecute = true;

        // Readers using unmanaged streaming or the file strategy, and non-scheduled readers,
        // always run and leave the frame counters untouched.
        if (mStrategy != BaseReader.PerformanceStrategy.Streaming_Unmanaged &&
                mStrategy != BaseReader.PerformanceStrategy.File &&
                mPriority != Scheduler.ReaderPriority.NonScheduled) {

            shouldExecute = true;
            int interval = mFrameNumber - mLastFrameProcessed;

            // With a skip rate of 2 and the last run at frame 10, frames 11 and 12 (intervals 1
            // and 2) are skipped and frame 13 (interval 3) runs, so one frame in three executes.
            if (interval > mCurrentSkipRate || mCurrentSkipRate == 0) {
                mLastFrameProcessed = mFrameNumber;
            } else {
                shouldExecute = false;
            }
            mFrameNumber++;
        }
        return shouldExecute;
    }

    //----------------------------------------------------------------------------------------------

    ElapsedRecord updatePerformanceData(long timePeriodMs) {

        ElapsedRecord elapsedData = mEntries.getElapsedForSegment(timePeriodMs);
        int maxSkip = mParameters[mPriorityOrdinal].mMaxSkipLevel;
        int minSkip = mParameters[mPriorityOrdinal].mMinSkipLevel;
        float utilizationLevel = mParameters[mPriorityOrdinal].mMaxUtilizationLevel;

        // Audio readers neither extend the data string nor log values, but their skip rate is
        // still adjusted below.
        if(mType != Scheduler.ReaderType.Audio) {

            if(elapsedData.mReadOperations != 0) {
                // Appends the ratio of read time to expected time, and the skip rate in effect for
                // this period before it changes below.
                elapsedData.mDataString = String.format(Locale.US, "%s, %.2f, %d",
                        elapsedData.mDataString, elapsedData.fractionOfExpected(), mCurrentSkipRate);
            }
            mLogger.setValue(mLogId_Read, elapsedData.mReadOperations);
            mLogger.setValue(mLogId_Drop_Sched, elapsedData.mDroppedOps_Schedule);
            mLogger.setValue(mLogId_Drop_Perf, elapsedData.mDroppedOps_Perf);
            mLogger.setValue(mLogId_Perf, elapsedData.fractionOfExpected());
            mLogger.setValue(mLogId_Target, utilizationLevel);
            mLogger.setValue(mLogId_Skip, mCurrentSkipRate);
        }

        // For High priority (skip 1 to 4, target 0.8), 900 ms of reading against 1000 ms expected
        // gives 0.9, so the skip rate rises by one. A ratio at or below 0.8, including 0 when
        // nothing was expected, lowers it by one. The rate never goes past either bound.
        if (elapsedData.fractionOfExpected() > utilizationLevel) {
            if (mCurrentSkipRate < maxSkip) {
                mCurrentSkipRate++;
            }
        } else {
            if (mCurrentSkipRate > minSkip) {
                mCurrentSkipRate--;
            }
        }
        // Removes entries older than the period just summarised, so later summaries start from
        // recent entries.
        mEntries.trim(timePeriodMs);

        return elapsedData;
    }

    //----------------------------------------------------------------------------------------------

    public int getCurrentSkipRate() {
        return mCurrentSkipRate;
    }


    //==============================================================================================
    // Support class for maintaining upper and lower bounds for the skip rate of a reader.
    //==============================================================================================

    private static class PerformanceParameters {
        /**
         * The lowest and highest skip rate allowed, and the read-to-expected ratio above which the
         * skip rate is raised.
         */
        int mMinSkipLevel;
        int mMaxSkipLevel;
        float mMaxUtilizationLevel;

        PerformanceParameters(int minSkip, int maxSkip, float maxUtilization) {
            mMinSkipLevel = minSkip;
            mMaxSkipLevel = maxSkip;
            mMaxUtilizationLevel = maxUtilization;
        }
    }

    //----------------------------------------------------------------------------------------------

}
