/*
 * Completion service for resolve tasks that also keeps its own reference to the executor, since
 * ExecutorCompletionService gives no access to the one it wraps. This lets the consumer thread
 * stop the worker pool through shutdownNow. Completed futures are taken in the order the tasks
 * finish, not the order they were submitted.
 */
package com.talbemex.dms.internal.resolver;

import com.talbemex.dms.imported.resolver.ResolvedContainer;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class ResolverCompletionService extends ExecutorCompletionService<ResolvedContainer> {

    private ExecutorService mExecutorService;

    ResolverCompletionService(ExecutorService executorService) {
        super(executorService);
        mExecutorService = executorService;
    }

    ResolverCompletionService(ExecutorService executorService, BlockingQueue<Future<ResolvedContainer>> completionQueue) {
        super(executorService, completionQueue);
        mExecutorService = executorService;
    }

    /**
     * Interrupts running tasks and returns those never started; futures that already completed
     * stay in the completion queue.
     */
    List<Runnable> shutdownNow() {
        return mExecutorService.shutdownNow();
    }
}
