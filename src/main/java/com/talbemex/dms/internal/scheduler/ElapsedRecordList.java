/*
 * Keeps a history of ElapsedRecord objects, each stamped when it is added, and sums the ones
 * inside a recent window into a new record. Adding, summing and trimming all hold mLock. Trimming
 * removes entries older than five seconds from the front of the list, which relies on the list
 * being kept in the order entries were added.
 */
package com.talbemex.dms.internal.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * ElapsedRecordList stores the active part of the history of elapsed records, up
 * to a maximum time that will be recorded in this list.
 *
 * <b/>File:</b>    ElapsedRecordList
 */
class ElapsedRecordList {

    /**
     * An entry is removed only when its age is strictly greater than this: one added at 10000 ms
     * is kept at 15000 and dropped at 15001.
     */
    private static final long mDropOffTime = 5000;   // in milliseconds

    private List<ElapsedWithTime> mCurrent = new ArrayList<>();
    private final Object mLock = new Object();

    //----------------------------------------------------------------------------------------------

    void addEntry(ElapsedRecord record) {
        // The wrapper is built before the lock is taken, so its timestamp is the moment of the
        // call.
        ElapsedWithTime newRec = new ElapsedWithTime(record);
        synchronized (mLock) {
            mCurrent.add(newRec);
        }
    }

    //----------------------------------------------------------------------------------------------

    public int size() {
        return mCurrent.size();
    }

    //----------------------------------------------------------------------------------------------

    private long getOldestTimestamp() {
        // Callers hold mLock. An empty list yields 0, so the window start falls back to now minus
        // the requested length.
        long timestamp = 0;

        if(!mCurrent.isEmpty()) {
            timestamp = mCurrent.get(0).mTimestamp;
        }
        return timestamp;
    }

    //----------------------------------------------------------------------------------------------

    private void trimList() {
        boolean done = false;
        long now = System.currentTimeMillis();
        synchronized (mLock) {
            // Pops entries from the head and stops at the first one young enough, putting it back
            // in place; entries behind it are assumed to be no older.
            while (!done && mCurrent.size() != 0) {
                ElapsedWithTime record = mCurrent.remove(0);
                if (now - record.mTimestamp > mDropOffTime) {
                    // Too old, throw it away
                } else {
                    mCurrent.add(0, record);
                    done = true;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    ElapsedRecord getElapsedForSegment(long timeLengthMs, boolean wantTrim) {
        ElapsedRecord record = new ElapsedRecord();

        synchronized (mLock) {
            long now = System.currentTimeMillis();
            long firstTime = getOldestTimestamp();
            // The window starts at the later of the requested start and the oldest entry; with now
            // 20000, length 1000 and oldest 19500, it starts at 19500.
            long startTime = Math.max(now - timeLengthMs, firstTime);
            for (int i = 0; i < mCurrent.size(); i++) {
                ElapsedWithTime entry = mCurrent.get(i);
                if (entry.mTimestamp >= startTime) {
                    record.add(entry.mRecord, false);
                }
            }
            // Replaces the accumulated elapsed times with the window length, which is 500 in the
            // example above.
            record.mElapsedTime = now - startTime;
        }

        // Trimming runs after the lock is released and takes the lock again itself.
        if(wantTrim) {
            trimList();
        }

        return record;
    }

    //==============================================================================================
    // Support Class
    //==============================================================================================

    private class ElapsedWithTime {
        ElapsedRecord mRecord;
        long mTimestamp = System.currentTimeMillis();

        ElapsedWithTime(ElapsedRecord record) {
            mRecord = record;
        }
    }

    //==============================================================================================

}
