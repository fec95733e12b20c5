/*
 * Holds one resolve outcome: the payload, optional content, a result string, a timestamp and an
 * error code. Each constructor sets the error its own way. The content form uses None, the error
 * form takes the given code, and the payload-and-time form uses Error_Invalid_Response.
 * isSuccessful is true only for None.
 */
package com.talbemex.dms.imported.resolver;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

/*
* Class with the data returned by the Resolver Service.
 */
public class ResolvedContainer {
    private Resolver.ResolveError mError;
    private String mResult;
    private Payload mPayload;
    private int mResolveTime;
    private ResolvedContent mData;

    /**
     * Success form. The error is always None, so isSuccessful returns true.
     */
    public ResolvedContainer(Payload payload, ResolvedContent data, String result, int timeStamp) {
        mPayload = payload;
        mData = data;
        mResult = result;
        mResolveTime = timeStamp;

        mError = Resolver.ResolveError.None;
    }

    /**
     * Failure form. mData stays null, so getContentData returns null.
     */
    public ResolvedContainer(Payload payload, String result, Resolver.ResolveError error, int timeStamp) {
        mPayload = payload;
        mResult = result;
        mError = error;
        mResolveTime = timeStamp;
    }

    /**
     * No result and no content; both getters return null.
     */
    public ResolvedContainer(Payload payload, int timeStamp) {
        mPayload = payload;
        mResolveTime = timeStamp;
        mError = Resolver.ResolveError.Error_Invalid_Response;
    }

    public Payload getPayload() {
        return mPayload;
    }

    public ResolvedContent getContentData() {
        return mData;
    }

    public int getTime() {
        return mResolveTime;
    }

    public Resolver.ResolveError getError() {
        return mError;
    }

    public boolean isSuccessful() {
        return mError == Resolver.ResolveError.None;
    }

    public String getResult() {
        return mResult;
    }
}
