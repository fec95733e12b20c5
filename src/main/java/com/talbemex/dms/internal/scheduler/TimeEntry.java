package com.talbemex.dms.internal.scheduler;

/**
 * The TimeEntry class tracks time spent in one operation for one reader (class), for the purpose
 * of knowing when the reader is getting too much of the CPU time, or maybe too little.
 *
 * To use the entry, a TimeEntry instance is created when the reader operation effort starts, of the
 * type to be reported (buffering, waiting for buffer fill, or reading). Then when the operation stops,
 * the action is completed.
 *
 * <b/>File:</b>    TimeEntry
 */
public class TimeEntry {

    public enum TimeEntryType {
        Buffering,
        Waiting,
        Reading,
        Dropped_Scheduler,
        Dropped_Perf
    }

    TimeEntryType mType;
    long mElapsedMs;                // For completed events, the amount of time it took to complete the operation
    long mTimestamp;                // Records when the operation completed
    long mExpectedDurationMs;

    //----------------------------------------------------------------------------------------------

    TimeEntry(long expectedDurationMs, TimeEntryType type) {
        // Record the start time of an operation.  The elapsed value holds the start time until the
        // operation completes, and then the elapsed time is set to the end time less the start time.
        // This is the minimal footprint to record start time.

        mElapsedMs = System.currentTimeMillis();
        mExpectedDurationMs = expectedDurationMs;
        this.mType = type;
    }

    /**
     * This constructor builds an already completed entry: the timestamp is now and the elapsed
     * value is given directly.
     */
    TimeEntry(long elapsedMs, long expectedDurationMs, TimeEntryType type) {
        mTimestamp = System.currentTimeMillis();
        mElapsedMs = elapsedMs;
        mExpectedDurationMs = expectedDurationMs;
        this.mType = type;
    }

    //----------------------------------------------------------------------------------------------

    void completeTimeOp() {
        mTimestamp = System.currentTimeMillis();
        // Before this call mElapsedMs holds the start time; afterwards it holds the duration.
        // Calling this twice corrupts the value.
        mElapsedMs = mTimestamp - mElapsedMs;
    }

    //----------------------------------------------------------------------------------------------

    long getElapsedMs() {
        return mElapsedMs;
    }

    //----------------------------------------------------------------------------------------------
}
