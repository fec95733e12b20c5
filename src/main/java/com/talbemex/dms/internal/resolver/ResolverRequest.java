/*
 * Immutable holder built by ResolverTask for one request: the query path with its client-data
 * parameter, the device-info body, and the payload being resolved.
 */
package com.talbemex.dms.internal.resolver;

import com.talbemex.dms.payload.Payload;

/**
 * Transport for all required data to build a resolver request.
 */
public class ResolverRequest {

    private final String mQuery;
    private final String mBody;
    private final Payload mPayload;

    public ResolverRequest(String request, String body, Payload payload) {
        mQuery = request;
        mBody = body;
        mPayload = payload;
    }

    public String getQuery() {
        return mQuery;
    }

    public String getBody() {
        return mBody;
    }

    public Payload getPayload() {
        return mPayload;
    }
}
