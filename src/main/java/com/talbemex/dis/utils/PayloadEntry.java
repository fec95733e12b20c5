/*
 * Remembers one payload and when it was recorded, and decides whether a later payload counts as
 * new. If the stored entry is audio, only a different string counts as new. For other entries, a
 * repeat of the same string also counts as new once the timeout interval has passed since
 * recording.
 */
package com.talbemex.dis.utils;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

public class PayloadEntry
{
    /**
     * An interval of 0 makes every repeat of a non-audio payload count as new.
     */
    private static final int Timeout_Disabled = 0;

    private long mTimestamp;
    private long mTimeoutInterval;

    private Payload mPayload;

    public PayloadEntry(Payload entry)
    {
        mPayload = entry;
        mTimestamp = System.currentTimeMillis();
        mTimeoutInterval = DMSDetectorView.PAYLOAD_TIMEOUT;
    }

    public PayloadEntry(Payload entry, long timeout)
    {
        mPayload = entry;
        mTimestamp = System.currentTimeMillis();
        mTimeoutInterval = timeout;
    }

    public boolean isNewPayload(Payload payload)
    {
        boolean rval = true;

        boolean isSamePayload = (mPayload.getPayloadString().compareToIgnoreCase(payload.getPayloadString()) == 0);
        // The audio test checks the stored entry's symbology, not the incoming payload's.
        boolean isAudio = (mPayload.getSymbology() == BaseReader.AudioSymbology.Audio_Talbemex);

        if (isAudio)
        {
            rval = !isSamePayload;
        }
        else
        {
            if (isSamePayload)
            {
                if (mTimeoutInterval == Timeout_Disabled)
                {
                    rval = true;
                }
                else
                {
                    // Example: with a 2000 ms interval recorded at t=10000, a repeat at 11500
                    // gives 1500 < 2000, so false; a repeat at 12000 gives true. The timestamp is
                    // never refreshed here.
                    rval = (System.currentTimeMillis() - mTimestamp) >= mTimeoutInterval;
                }
            }
            else
            {
                rval = true;
            }
        }

        return rval;
    }
}
