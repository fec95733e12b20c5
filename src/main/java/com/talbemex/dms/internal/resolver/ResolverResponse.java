package com.talbemex.dms.internal.resolver;

/**
 * Transport object to send resolver results. If not a 200 http return, contents should be ignored.
 */
public class ResolverResponse {

    /**
     * Only a 200 code marks the contents as usable.
     */
    private final int mResponseCode;
    private final String mContents;

    public ResolverResponse(int response, String contents) {
        mResponseCode = response;
        mContents = contents;
    }

    public int getCode() {
        return mResponseCode;
    }

    public String getContents() {
        return mContents;
    }

}
