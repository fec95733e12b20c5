package com.talbemex.dms.internal.resolver;

/**
 * Transport object to send resolver results. If not a 200 http return, contents should be ignored.
 */
public class ResolverResponse {

    /**
     * Only a 200 code marks the contents as usable.
     */
    private final int mReponseCode;
    private final String mContents;

    public ResolverResponse(int response, String contents) {
        mReponseCode = response;
        mContents = contents;
    }

    public int getCode() {
        return mReponseCode;
    }

    public String getContents() {
        return mContents;
    }

}
