package org.gallelia.miladex.internal.requests.addressed;

import com.google.common.util.concurrent.ListenableFuture;

import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;

/**
 * Defines services for storing and retrieving raw blocks on some underlying
 * medium accessible via a variety of addressing schemes.
 * @param <AddressType> The type used for indicating the target host.
 */
public interface AddressedRequestHandler<AddressType> {
    /**
     * Completes with the block stored under id on the host at a.
     */
    ListenableFuture<RawBlock> retrieveBlock(AddressType a,
            UniqueBlockIdentifier id);

    /**
     * Completes with null once the host at a has accepted b under id.
     */
    ListenableFuture<Void> storeBlock(AddressType a,
            UniqueBlockIdentifier id, RawBlock b);
}
