package org.gallelia.miladex.internal.requests.uniqueblock;

import com.google.common.util.concurrent.ListenableFuture;

import org.gallelia.miladex.filesystem.block.Block;
import org.gallelia.miladex.filesystem.identifier.BaseUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;

/**
 * Defines services for storing and retrieving {@link BlockType} objects on some underlying medium under a
 * globally-unique identifier.
 * @param <BlockType> an arbitrary type for block as defined by this DirectRequestHandler's users.
 */
public interface DirectRequestHandler<OutboundIdentifierType extends BaseUniqueBlockIdentifier, BlockType extends Block> {

    /**
     * Retrieval and deletion accept any UniqueBlockIdentifier. Only storing is restricted to the
     * handler's outbound identifier type.
     */
    public abstract ListenableFuture<BlockType> retrieveBlock(UniqueBlockIdentifier blockIdentifier);

    public abstract ListenableFuture<Void> deleteBlock(UniqueBlockIdentifier blockIdentifier);

    /**
     * Completes with null once block is stored under identifier.
     */
    public abstract ListenableFuture<Void> storeBlock(OutboundIdentifierType identifier, BlockType block);
}
