/*
 * Wires the resolve pipeline: a two-thread worker pool wrapped in a ResolverCompletionService, a
 * ResolverConsumer thread draining it, server access through TalbemexServerUtils, and device info
 * for request bodies. resolve submits one ResolverTask per payload, and results reach the
 * listeners registered here on the consumer thread, not on the caller's. start must be called
 * before results are delivered. stop interrupts the consumer, which then shuts the pool down. A
 * Thread cannot be started twice, so a stopped instance cannot be restarted.
 */
package com.talbemex.dms.internal.resolver;

import android.support.annotation.NonNull;
import android.util.Log;

import com.talbemex.dms.imported.resolver.DeviceInfo;
import com.talbemex.dms.imported.resolver.TalbemexServerUtils;
import com.talbemex.dms.imported.resolver.ResolvedContainer;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Internal class used to encapsulate Labs vs Production access
 */

public class TalbemexResolver {

    public TalbemexResolver(final String username, final String password, final boolean useTestServer,
                            final String proxyurl) {
        // The application context for DeviceInfo comes from SdkInitProvider.
        this(new TalbemexServerUtils(username, password, useTestServer, proxyurl), new DeviceInfo(SdkInitProvider.getAppContext()),
                new ResolverCompletionService(Executors.newFixedThreadPool(2, new ResolverThreadFactory())));
    }

    private TalbemexResolver(final TalbemexServerUtils service, final DeviceInfo deviceInfo,
                             final ResolverCompletionService completionService) {
        this(service, deviceInfo, completionService, new ResolverConsumer(completionService));
    }

    /**
     * Takes every collaborator directly, so a completion service and a consumer can be supplied
     * together; the consumer should drain that same service.
     */
    TalbemexResolver(final TalbemexServerUtils service, final DeviceInfo deviceInfo,
                     final ResolverCompletionService completionService, final ResolverConsumer resolverConsumer) {
        mTalbemexServerUtils = service;
        mDeviceInfo = deviceInfo;
        mResolverCompletionService = completionService;
        mResolverConsumer = resolverConsumer;

        // mUser is static, so each new instance overwrites the value getUser returns to all
        // callers.
        mUser = mTalbemexServerUtils.getUser();
    }

    public static final String ProductionService = "https://resolver.example";
    public static final String LabsService = "https://labs-resolver.example";
    private static String mUser = "";
    private TalbemexServerUtils mTalbemexServerUtils;
    private DeviceInfo mDeviceInfo;

    public static String getUser() {
        return mUser;
    }

    private ResolverCompletionService mResolverCompletionService;
    private ResolverConsumer mResolverConsumer;

    public void start(){
        // Results of tasks submitted before start wait in the completion queue until the consumer
        // begins taking them.
        mResolverConsumer.start();
    }

    public void stop(){
        // The interrupt ends the consumer's blocking take; its finally block then calls
        // shutdownNow, so pending tasks never run.
        mResolverConsumer.interrupt();
    }

    public void removeOnResolvedListener(final OnResolvedListener resolvedListener) {
        mResolverConsumer.removeListener(resolvedListener);
    }

    public void setOnResolvedListener(final OnResolvedListener resolvedListener) {
        mResolverConsumer.addListener(resolvedListener);
    }

    public boolean hasResolvedListener() {
        return mResolverConsumer.hasListener();
    }

    public void resolve(Payload payload) {
        Callable<ResolvedContainer> resolveTask = new ResolverTask(payload, mDeviceInfo, mTalbemexServerUtils);
        // The returned Future is not kept; the outcome arrives through the completion queue.
        mResolverCompletionService.submit(resolveTask);

    }

    @Deprecated
    public void reportAction(String actionToken) {
        Log.v("TalbemexResolver", "Resolver reportAction being ignored");
    }

    static class ResolverThreadFactory implements ThreadFactory {
        /**
         * Numbers workers from 1, for example ResolverWorker-1 and ResolverWorker-2 for the pool
         * of two.
         */
        private int count = 1;
        @Override public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable, "ResolverWorker-" + count++);
        }
    }
}
