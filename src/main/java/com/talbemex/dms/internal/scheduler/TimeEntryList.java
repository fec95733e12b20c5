/*
 * Collects a reader's TimeEntry records in the order they are added and condenses them into
 * ElapsedRecord summaries. getElapsedForSegment sums the entries inside a recent window and builds
 * a comma-separated row of per-frame values followed by totals. getElapsedRecordForAllEntries sums
 * every entry and empties the list, and trim removes old entries from the front. All of these hold
 * mLock, so adding and summarising can happen on different threads.
 */
package com.talbemex.dms.internal.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The TimeEntryList class reports recent running time performance for one reader (class).
 *
 * To use, for each operation in the reader that should be monitored, record a TimeEntry of the
 * matching type in the list.
 *
 * <b/>File:</b>    TimeEntryList
 */
class TimeEntryList {

    private List<TimeEntry> mCurrent = new ArrayList<>();
    private final Object mLock = new Object();

    //----------------------------------------------------------------------------------------------

    void addEntry(TimeEntry entry) {
        synchronized (mLock) {
            mCurrent.add(entry);
        }
    }

    //----------------------------------------------------------------------------------------------

    public int size() {
        synchronized (mLock) {
            return mCurrent.size();
        }
    }

    //----------------------------------------------------------------------------------------------

    private long getOldestTimestamp() {
        // Callers hold mLock. An empty list gives 0, so a window start computed with Math.max
        // falls back to now minus the window length.
        long timestamp = 0;

        if (!mCurrent.isEmpty()) {
            timestamp = mCurrent.get(0).mTimestamp;
        }
        return timestamp;
    }

    //----------------------------------------------------------------------------------------------

    public void trim(long maxRecordAgeMs) {
        // Entries stamped before this instant are removed: with now at 20000 and a 1000 ms age,
        // anything before 19000 goes and an entry at exactly 19000 stays.
        long shortestTime = System.currentTimeMillis() - maxRecordAgeMs;
        boolean done = false;

        synchronized (mLock) {

            // Only the head is examined, so trimming stops at the first entry that is young enough
            // and puts it back; this relies on entries having been added roughly in timestamp
            // order.
            while (!done && mCurrent.size() != 0) {
                TimeEntry entry = mCurrent.remove(0);
                if (entry.mTimestamp < shortestTime) {
                    // Too old, throw it away
                } else {
                    mCurrent.add(0, entry);
                    done = true;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    static final private int Max_FrameRate = 30; // used for consistent column layout

    ElapsedRecord getElapsedForSegment(long timeLengthMs) {
        ElapsedRecord record = new ElapsedRecord();
        StringBuilder buffer = new StringBuilder();
        boolean first = true;

        synchronized (mLock) {

            long now = System.currentTimeMillis();
            // The window starts at the later of now minus the length and the oldest stored entry,
            // so the elapsed time never reaches back before the first entry.
            long startTime = Math.max(now - timeLengthMs, getOldestTimestamp());
            int entryCount = 0;

            for (TimeEntry entry : mCurrent) {
                // -1 marks an entry that adds no column to the row; buffering and waiting entries
                // only add to the totals.
                long data = -1;

                if (entry.mTimestamp >= startTime) {
                    switch (entry.mType) {
                        case Buffering:
                            record.mTimeBuffering += entry.mElapsedMs;
                            break;
                        case Waiting:
                            record.mTimeWaiting += entry.mElapsedMs;
                            break;
                        case Reading:
                            record.mTimeReading += entry.mElapsedMs;
                            record.mReadOperations++;
                            entryCount++;
                            data = entry.getElapsedMs();
                            break;
                        case Dropped_Scheduler:
                            record.mDroppedOps_Schedule++;
                            entryCount++;
                            // A dropped frame gets a 0 column, so it still fills a frame slot in
                            // the row.
                            data = 0;
                            break;
                        case Dropped_Perf:
                            record.mDroppedOps_Perf++;
                            entryCount++;
                            data = 0;
                            break;
                        default:
                            break;
                    }

                    if (data != -1) {
                        // Each read or drop adds a pair made of its value and its expected
                        // duration, separated by commas.
                        if (first) {
                            first = false;
                        } else {
                            buffer.append(", ");
                        }
                        buffer.append(data);
                        buffer.append(", ");
                        buffer.append(entry.mExpectedDurationMs);
                    }
                    // Expected duration is summed for every entry in the window, including
                    // buffering and waiting entries.
                    record.mExpectedTime += entry.mExpectedDurationMs;
                }
            }

            // Adds ",," for each slot up to 30 that no read or drop filled, so rows line up in
            // columns; with 30 or more such entries, nothing is added.
            for (int i = entryCount; i < Max_FrameRate; i++) {
                buffer.append(",,"); // Blank out extra for consistent column layout
            }

            // For example, two reads of 12 and 15 ms and one scheduler drop, each expected to take
            // 33 ms, in a full 1000 ms window give "12, 33, 15, 33, 0, 33", then 27 padding pairs,
            // then ", 27, 0, 99, 1000" for read time, buffering time, expected time and elapsed
            // time.
            record.mElapsedTime = now - startTime;

            buffer.append(", ");
            buffer.append(record.mTimeReading);
            buffer.append(", ");
            buffer.append(record.mTimeBuffering);
            buffer.append(", ");
            buffer.append(record.mExpectedTime);
            buffer.append(", ");
            buffer.append(record.mElapsedTime);

            record.mDataString = buffer.toString();
        }
        return record;
    }

    //----------------------------------------------------------------------------------------------

    ElapsedRecord getElapsedRecordForAllEntries() {
        ElapsedRecord record = new ElapsedRecord();

        synchronized (mLock) {

            // Covers every stored entry, and the elapsed time runs from the oldest entry's
            // timestamp to now.
            long startTime = getOldestTimestamp();
            long now = System.currentTimeMillis();

            for (TimeEntry entry : mCurrent) {

                switch (entry.mType) {
                    case Buffering:
                        record.mTimeBuffering += entry.mElapsedMs;
                        break;
                    case Waiting:
                        record.mTimeWaiting += entry.mElapsedMs;
                        break;
                    case Reading:
                        record.mTimeReading += entry.mElapsedMs;
                        record.mReadOperations++;
                        break;
                    case Dropped_Scheduler:
                        record.mDroppedOps_Schedule++;
                        break;
                    case Dropped_Perf:
                        record.mDroppedOps_Perf++;
                        break;
                    default:
                        break;
                }
                record.mExpectedTime += entry.mExpectedDurationMs;
            }
            record.mElapsedTime = now - startTime;
            // Clearing under the same lock means this method counts each entry only once, and
            // later segment queries see only newer entries.
            mCurrent.clear();
        }
        return record;
    }

    //----------------------------------------------------------------------------------------------
}
