package org.gallelia.util.async;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Utility class for Futures that contain optional objects.
 */
public class OptionalFutures {
    
    /**
     * Use a function to transform an optional value to another optional value, but
     * only if the given {@link ListenableFuture} is successful and contains a non-absent value.
     * 
     * @param input The input value.
     * @param fnctn Function to transform the optional value.
     * @return A future that will contain the transformed optional value.
     */
	public static <A, B> ListenableFuture<Optional<B>> transformIfPresent(
	        final ListenableFuture<Optional<A>> input,
	        final Function<A, B> fnctn) {
	    // Only input is checked here. fnctn is first used when the input completes.
	    Preconditions.checkNotNull(input);
	    return Futures.transform(input, new Function<Optional<A>, Optional<B>>() {
	        @Override
	        public Optional<B> apply(Optional<A> f) {
	            // An absent value stays absent and fnctn is not called. Optional.transform throws
	            // if fnctn returns null, which fails the returned future. A failed input fails it
	            // too.
	            return f.transform(fnctn);
	        }
	    });
	}

}
