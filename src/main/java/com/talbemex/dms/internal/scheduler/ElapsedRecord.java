package com.talbemex.dms.internal.scheduler;

/**
 * Class for tracking elapsed times used by each of the operations that can be
 * associated with an entry in the list.
 *
 * <b/>File:</b>    ElapsedRecord
 */
public class ElapsedRecord {

    private static final String TAG = "ElapsedRecord";

    long mElapsedTime;              // time elapsed for this portion of the process
    long mExpectedTime;             // amount of elapsed time expected for the process
    long mTimeBuffering;            // time spent buffering data
    long mTimeWaiting;              // time spent waiting for the buffer to lock for reading
    long mTimeReading;              // time spent reading the buffer

    int mReadOperations;            // number of read operations performed
    int mDroppedOps_Schedule;       // number of read operations dropped because of scheduler skip
    int mDroppedOps_Perf;           // number of read operations dropped because of performance

    String mDataString;

    /**
     * Adds the elapsed time data from the supplied record to this one, and returns the result.
     * @param rec Record to be added to this one.
     * @param overlap When true the elapsed time is replaced rather than accumulated.
     * @return Updated version of this record.
     */
    public ElapsedRecord add(ElapsedRecord rec, boolean overlap) {

        // With overlap the records are treated as covering the same wall-clock span, so the span
        // is taken from the newest record instead of summed; the counters and durations are still
        // summed.
        if(overlap) {
            this.mElapsedTime = rec.mElapsedTime;
        } else {
            this.mElapsedTime += rec.mElapsedTime;
        }
        this.mExpectedTime   += rec.mExpectedTime;
        this.mTimeBuffering  += rec.mTimeBuffering;
        this.mTimeWaiting    += rec.mTimeWaiting;
        this.mTimeReading    += rec.mTimeReading;
        this.mReadOperations += rec.mReadOperations;
        this.mDroppedOps_Schedule += rec.mDroppedOps_Schedule;
        this.mDroppedOps_Perf += rec.mDroppedOps_Perf;

        // A fresh record has a null data string, so the first merge takes the other text as it is.
        this.mDataString = (this.mDataString == null) ? rec.mDataString : this.mDataString + ", " + rec.mDataString;

        return this;
    }

    //----------------------------------------------------------------------------------------------

    public long activeTime() {
        return mTimeBuffering + mTimeReading;
    }

    //----------------------------------------------------------------------------------------------

    public long idleTime() {
        // This can be negative when buffering plus reading exceeds the elapsed span, for example
        // when summed reader times overlap.
        return mElapsedTime - (activeTime());
    }

    //----------------------------------------------------------------------------------------------

    public long averageReadTime() {
        // Integer division truncates: 25 ms over 4 reads gives 6.
        return mReadOperations == 0 ? 0 : mTimeReading / mReadOperations;
    }

    //----------------------------------------------------------------------------------------------

    public float utilization() {
        // When no time has elapsed this divides by zero and gives NaN or Infinity rather than
        // throwing.
        return (float) activeTime() / mElapsedTime;
    }

    //----------------------------------------------------------------------------------------------

    public void clear() {
        this.mElapsedTime  = 0;
        this.mExpectedTime = 0;
        this.mTimeBuffering = 0;
        this.mTimeWaiting   = 0;
        this.mTimeReading   = 0;
        this.mReadOperations = 0;
        this.mDroppedOps_Schedule = 0;
        this.mDroppedOps_Perf = 0;
        this.mDataString = null;
    }

    //----------------------------------------------------------------------------------------------

    public float averageOverTime(long timeValue, float intervalSeconds) {
        // Example: 500 ms over a 2.0 second interval gives 250.
        return timeValue / intervalSeconds;
    }

    //----------------------------------------------------------------------------------------------

    float fractionOfExpected() {
        // This is the ratio of reading time to expected time, so 60 ms read against 80 ms expected
        // gives 0.75; zero expected time reports 0.
        return mExpectedTime != 0 ? (float) mTimeReading / mExpectedTime : 0;
    }

    //----------------------------------------------------------------------------------------------

    public int totalOperations() {
        return mReadOperations + mDroppedOps_Schedule + mDroppedOps_Perf;
    }

    //----------------------------------------------------------------------------------------------

    public float fractionDropped() {
        int dropped = mDroppedOps_Schedule + mDroppedOps_Perf;
        int total = mReadOperations + dropped;

        // Example: 2 dropped plus 6 read gives 0.25.
        return total == 0 ? 0 : (float) dropped / total;
    }

    //----------------------------------------------------------------------------------------------
}
