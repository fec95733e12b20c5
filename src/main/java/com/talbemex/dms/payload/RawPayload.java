/*
 * Wraps a payload string parsed into the inherited mCpm object and exposes its grid, protocol,
 * type, version, subtype and value as strings. It also exposes a private flag that only the
 * two-argument constructor sets.
 */
package com.talbemex.dms.payload;

import android.support.annotation.Nullable;

public class RawPayload extends Payload
{
    private boolean mIsPrivate;

    public RawPayload(String cpmPath)
    {
        super(cpmPath);
    }

    public RawPayload(String cpmPath, boolean isPrivate)
    {
        super(cpmPath);
        mIsPrivate = isPrivate;
    }

    /**
     * Rebuilds the payload from the other payload's string, and mIsPrivate keeps its default of
     * false here.
     */
    public RawPayload(Payload payload)
    {
        super(payload.getPayloadString());
    }

    public String getGrid()
    {
        return mCpm.getGrid();
    }

    public String getProtocol()
    {
        return mCpm.getProtocol();
    }

    public String getType()
    {
        return mCpm.getTypeString();
    }

    public String getVersion()
    {
        return mCpm.getVersion();
    }

    /**
     * A subtype of -1 becomes null; any other value becomes its decimal text, e.g. 3 gives "3".
     */
    public String getSubType()
    {
        int value = mCpm.getSubType();
        String subType = null;

        if (value != -1)
        {
            subType = Integer.toString(value);
        }

        return subType;
    }

    public String getBaseValue()
    {
        return mCpm.getValue();
    }

    @Nullable
    public String getValueForVersionAndSubType(int version, int subType)
    {
        return mCpm.getValueForVersionAndSubtype(version, subType);
    }

    public boolean isPrivate()
    {
        return mIsPrivate;
    }
}
