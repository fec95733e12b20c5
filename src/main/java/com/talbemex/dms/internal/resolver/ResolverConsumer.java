/*
 * Runs a dedicated thread that drains finished resolve tasks from a ResolverCompletionService and
 * passes each result to the registered listeners. run loops on process, which blocks in take until
 * a task completes. Errors go to onError, and successful results that carry content go to
 * onResolvedWithPayoff. The loop ends only when an InterruptedException escapes, after which the
 * worker pool is shut down so queued tasks never run. Listeners may be added or removed from other
 * threads while notifications are going out.
 */
package com.talbemex.dms.internal.resolver;

import android.support.annotation.NonNull;

import com.talbemex.dms.imported.resolver.ResolvedContainer;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.Resolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ResolverConsumer extends Thread {

    private static final String TAG = "ResolverConsumer";

    /**
     * Synchronized wrapper because listeners are added and removed from threads other than this
     * one. Iterating it still needs a copy, which the notify methods make.
     */
    private final List<OnResolvedListener> mServiceCallbackList =
            Collections.synchronizedList(new LinkedList<OnResolvedListener>());

    private ResolverCompletionService mResolverCompletionService;

    public ResolverConsumer(ResolverCompletionService resolverCompletionService) {
        mResolverCompletionService = resolverCompletionService;
        setName("ConsumerThread");
    }

    public void addListener(@NonNull OnResolvedListener listener) {
        mServiceCallbackList.add(listener);
    }

    public void removeListener(@NonNull OnResolvedListener listener) {
        mServiceCallbackList.remove(listener);
    }

    boolean hasListener() {
        return mServiceCallbackList.size() != 0;
    }

    @Override
    public void run() {
        try {
            while (true) {
                process();
            }
        } catch (InterruptedException ie) {
        } finally {
            mResolverCompletionService.shutdownNow(); // abort any payload resolvers waiting to run
        }
    }

    void process() throws InterruptedException {

        // take blocks until a task finishes, and throws InterruptedException when this thread is
        // interrupted, which ends run.
        Future<ResolvedContainer> result = mResolverCompletionService.take();
        if (result == null || !result.isDone()) {
            return;
        }

        ResolvedContainer resolvedContainer = null;
        try {
            // A task that threw leaves resolvedContainer null, so its result is dropped without
            // notifying anyone. The exception is rethrown only when its cause was an interruption,
            // which stops the loop.
            resolvedContainer = result.get();
        } catch (ExecutionException ee) {
            // thread interrupted, exit now
            if (ee.getCause() instanceof InterruptedException) {
                throw new InterruptedException();
            }
        }

        if (resolvedContainer != null) {
            Resolver.ResolveError error = resolvedContainer.getError();
            // An error takes precedence over the success flag. A container with no error that is
            // also not successful notifies nobody.
            if (error != Resolver.ResolveError.None) {
                Payload payload = resolvedContainer.getPayload();
                notifyListenersOfError(payload, error);
            } else if (resolvedContainer.isSuccessful()) {
                notifyListeners(resolvedContainer);
            }
        }
    }

    private void notifyListenersOfError(Payload payload, Resolver.ResolveError error) {
        // Iterates a snapshot, so a listener that removes itself during the callback does not
        // break the loop with a ConcurrentModificationException.
        for (OnResolvedListener cb : new ArrayList<>(mServiceCallbackList)) {
            cb.onError(payload, error);
        }
    }

    private void notifyListeners(ResolvedContainer payoff) {
        for (OnResolvedListener cb : new ArrayList<>(mServiceCallbackList)) {
            // When content data is null, every listener is skipped.
            if (payoff.getContentData() != null) {
                cb.onResolvedWithPayoff(payoff.getContentData());
            }
        }
    }
}
