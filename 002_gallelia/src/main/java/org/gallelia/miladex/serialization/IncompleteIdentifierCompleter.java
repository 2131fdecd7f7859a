/*
 * Completes block identifiers on the way down to a handler that needs full unique identifiers.
 * Retrieve and delete already carry a complete identifier and are forwarded unchanged. On store, a
 * SHA-1 digest of the raw block bytes becomes the hash part of the identifier, joined with the
 * incomplete identifier's volume, device and device block number.
 */
package org.gallelia.miladex.serialization;

import com.google.common.util.concurrent.ListenableFuture;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.crypto.Hash.Algorithm;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.IncompleteUniqueBlockIdentifier;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.internal.requests.uniqueblock.DirectRequestHandler;

public class IncompleteIdentifierCompleter implements DirectRequestHandler<IncompleteUniqueBlockIdentifier, RawBlock> {
    private final DirectRequestHandler<UniqueBlockIdentifier, RawBlock> m_requestHandler;
    
    public IncompleteIdentifierCompleter(DirectRequestHandler<UniqueBlockIdentifier, RawBlock> requestHandler) {
        m_requestHandler = requestHandler;
    }

    @Override
    public ListenableFuture<RawBlock> retrieveBlock(UniqueBlockIdentifier ubi) {
        return m_requestHandler.retrieveBlock(ubi);
    }

    @Override
    public ListenableFuture<Void> deleteBlock(UniqueBlockIdentifier ubi) {
        return m_requestHandler.deleteBlock(ubi);
    }

    @Override
    public ListenableFuture<Void> storeBlock(IncompleteUniqueBlockIdentifier iubi, RawBlock block) {
        // The digest covers every byte of the RawBlock as given, so any later change to those
        // bytes gives a different identifier.
        Hash blockDigest = Hash.compute(Algorithm.SHA1, block.block);
        iubi.makeComplete(blockDigest);     
        // The forwarded identifier uses the same digest that was passed to makeComplete.
        return m_requestHandler.storeBlock(new UniqueBlockIdentifier(iubi.volume, iubi.deviceIdentifier, iubi.deviceBlockNumber, blockDigest), block);
    }    
}
