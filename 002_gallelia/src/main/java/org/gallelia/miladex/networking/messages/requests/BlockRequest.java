/*
 * Base for requests about one block: it adds the block's identifier to the frame ID kept by
 * Request, and equality needs both the Request part and the identifier to match, so requests for
 * different blocks under one frame ID are unequal.
 */
package org.gallelia.miladex.networking.messages.requests;

import com.google.common.base.Objects;

import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;

/**
 * A request that concerns a single block, named by its unique identifier.
 */
public abstract class BlockRequest extends Request
{
    public final UniqueBlockIdentifier blockIdentifier;

    public BlockRequest(UniqueBlockIdentifier blockId, Byte frameId)
    {
        super(frameId);
        this.blockIdentifier = blockId;
    }

    @Override
    public int hashCode()
    {
        // Both Guava helpers accept a null identifier, and the hash mixes in exactly the parts
        // equals compares.
        return 31 * super.hashCode() + Objects.hashCode(blockIdentifier);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj) || !(obj instanceof BlockRequest))
        {
            return false;
        }
        return Objects.equal(blockIdentifier, ((BlockRequest) obj).blockIdentifier);
    }
}
