/*
 * Base for responses about one block: it adds the block's identifier to the frame ID kept by
 * Response, and two responses are equal only when the Response part and the identifier both match.
 */
package org.gallelia.miladex.networking.messages.responses;

import com.google.common.base.Objects;

import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;

/**
 * A response that concerns a single block, named by its unique identifier.
 */
public abstract class BlockResponse extends Response{
    public final UniqueBlockIdentifier blockIdentifier;

    public BlockResponse(UniqueBlockIdentifier blockId, byte frameId){
        super(frameId);
        this.blockIdentifier = blockId;
    }

    @Override
    public int hashCode() {
        // Built from the same two parts equals compares, so equal responses hash alike; a null
        // identifier is accepted.
        return 31 * super.hashCode() + Objects.hashCode(blockIdentifier);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj) || !(obj instanceof BlockResponse)) {
            return false;
        }
        return Objects.equal(blockIdentifier, ((BlockResponse) obj).blockIdentifier);
    }
}
