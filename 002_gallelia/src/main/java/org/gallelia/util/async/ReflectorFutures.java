package org.gallelia.util.async;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class for common {@link ListenableFuture} operations.
 */
public class ReflectorFutures {

    /**
     * Returns a future holding the result of the first given future that succeeds,
     * or failing once all of the given futures have failed.
     */
    public static <T> ListenableFuture<T> firstSuccessful(Collection<? extends ListenableFuture<? extends T>> futures) {
        // Counts the failures still needed before the result fails. With an empty collection no
        // callback ever runs, so the result fails at once.
        final AtomicInteger remainingFutures = new AtomicInteger(futures.size());
        final SettableFuture<T> resultFuture = SettableFuture.create();
        if (futures.isEmpty()) {
            resultFuture.setException(new RuntimeException("No future was successful."));
        }
        for (ListenableFuture<? extends T> future : futures) {
            Futures.addCallback(future, 
                new FutureCallback<T>() {
                    public void onFailure(Throwable error) {
                        // Only the last failure sets the exception, with that failure as its
                        // cause. Earlier errors are dropped.
                        if (!resultFuture.isDone() && remainingFutures.decrementAndGet() == 0) {
                            resultFuture.setException(
                                new RuntimeException("No future was successful.", error));
                        }
                    }

                    public void onSuccess(T result) {
                        // The first success wins. SettableFuture ignores later set calls, so this
                        // check only skips redundant work.
                        if (!resultFuture.isDone()) {
                            resultFuture.set(result);
                        }
                    }
                });
        }
        return resultFuture;
    }
    
}
