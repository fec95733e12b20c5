/*
 * Unit of work run on the resolver pool that turns one payload into a ResolvedContainer. Payloads
 * that ResolveUtils reports as not resolvable get a simulated result, and insecure server
 * connections are refused. Otherwise a request is built and sent through TalbemexServerUtils. The
 * HTTP status, caught exceptions and timing are mapped onto the container. Interruption and
 * exceptions not caught here propagate out of call, and ResolverConsumer receives them as an
 * ExecutionException.
 */
package com.talbemex.dms.internal.resolver;

import android.util.Log;

import com.talbemex.dms.imported.resolver.DeviceInfo;
import com.talbemex.dms.imported.resolver.TalbemexServerUtils;
import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.imported.resolver.ResolvedContainer;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.ResolvedContentException;
import com.talbemex.dms.resolver.Resolver;

import java.util.concurrent.Callable;

class ResolverTask implements Callable<ResolvedContainer> {

    private static final String TAG = "ResolverTask";
    private static final String mSdkVersion = "2.9";

    private Payload mPayload;
    private DeviceInfo mDeviceInfo;
    private TalbemexServerUtils mTalbemexServerUtils;

    ResolverTask(Payload payload, DeviceInfo deviceInfo, TalbemexServerUtils talbemexServerUtils) {
        mPayload = payload;
        mDeviceInfo = deviceInfo;
        mTalbemexServerUtils = talbemexServerUtils;
    }

    @Override
    public ResolvedContainer call() throws Exception {
        ResolvedContainer resolvedContainer;

        // Checked before any work so a task started during shutdown exits at once. The
        // InterruptedException reaches the consumer as the cause of an ExecutionException, which
        // makes it stop.
        if (Thread.currentThread().isInterrupted()) {
            Log.d(TAG, "Interrupted");
            throw new InterruptedException();
        }

        if (!ResolveUtils.isResolvable(mPayload)) {
            resolvedContainer = ResolveUtils.simulateResolver(mTalbemexServerUtils.getUrl(), mPayload);
            return resolvedContainer;
        }

        // see if connection is secure!
        if (!mTalbemexServerUtils.isSecureConnection()) {
            // Zero response time because no request was sent.
            resolvedContainer =  new ResolvedContainer(mPayload,"", Resolver.ResolveError.Error_Unsupported_Resolver, 0);
            return resolvedContainer;
        }

        // payoff uses payload and server query
        String payloadRequestStem = "payoffcpm/";
        Payload payload = getPayload();
        String payloadString = ResolveUtils.reformatForResolve(payload.getPayloadString());
        String clientData = "?clientdata=" + getVersion();
        // For a reformatted payload string X this gives "payoffcpm/X?clientdata=2.9".
        String payloadAndQuery = payloadRequestStem + payloadString + clientData;
        String postData = mDeviceInfo.buildDeviceInfo(false).toString();

        ResolverRequest resolverRequest = new ResolverRequest(payloadAndQuery, postData, payload);

        ResolverResponse resolverResponse;
        resolvedContainer = null;
        Resolver.ResolveError error = Resolver.ResolveError.None;
        // Timing covers only buildResponse, in milliseconds, and is cast to int when stored.
        long start = System.currentTimeMillis();
        try {
            resolverResponse = mTalbemexServerUtils.buildResponse(resolverRequest);
            long end = System.currentTimeMillis();
            long responseTime = end - start;

            int status = resolverResponse.getCode();
            String response;
            // Only status 200 produces content. A ResolvedContentException raised while building
            // it, or by buildResponse, is mapped to Error_Invalid_Response below.
            if (status == 200) {
                response = resolverResponse.getContents();
                ResolvedContent contentData = new ResolvedContent(payload, response);
                resolvedContainer = new ResolvedContainer(payload, contentData, "", (int) responseTime);
            } else {
                response = "Error in resolve(), check your resolver credentials.  Http Status Code = "
                        + String.valueOf(status);
                Log.e(TAG, response);
                // The container's message becomes the request query; the status text is only
                // logged.
                response = "Resolve data = " + resolverRequest.getQuery();
                Log.e(TAG, response);
                // Maps status to error: 401 gives Error_Invalid_Credentials, 400 gives
                // Error_Invalid_Response, and any other status, for example 500, gives
                // Error_Network.
                if (status == 401) {
                    resolvedContainer = new ResolvedContainer(payload, response, Resolver.ResolveError.Error_Invalid_Credentials, (int) responseTime);
                } else if (status == 400) {
                    resolvedContainer = new ResolvedContainer(payload, response, Resolver.ResolveError.Error_Invalid_Response, (int) responseTime);
                } else {
                    // any other status is treated as a network error
                    resolvedContainer = new ResolvedContainer(payload, response, Resolver.ResolveError.Error_Network, (int) responseTime);
                }
            }

        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Network error - IllegalArgumentException (" + e.getMessage() + ")");
            error = Resolver.ResolveError.Error_Network;
        } catch (ResolvedContentException e) {
            Log.d(TAG, "Parsing error in returned JSON");
            error = Resolver.ResolveError.Error_Invalid_Response;
        }

        // Null here only after one of the catches ran, each of which sets error, so the container
        // never reports None.
        if (resolvedContainer == null) {
            // build an empty container to hold the error, no time is known for this response
            resolvedContainer = new ResolvedContainer(payload, "", error, 0);
        }

        return resolvedContainer;
    }

    String getVersion() { return mSdkVersion; }
    Payload getPayload() {return mPayload;}

}
