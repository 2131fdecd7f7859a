/*
 * Request to store a block under an identifier, carrying the block itself. Equality and hashing
 * extend the parent's with the block, and accept routes to the store overload of visit.
 */
package org.gallelia.miladex.networking.messages.requests;

import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;

public class StoreBlockRequest extends BlockRequest
{
    public final RawBlock block;

    public StoreBlockRequest(RawBlock block, UniqueBlockIdentifier blockId, Byte frameId)
    {
        super(blockId, frameId);
        this.block = block;
    }
    
    @Override
    public int hashCode()
    {
        // Starts from the parent's hash and then mixes in the block as 29*hash + h(block), using 0
        // when the block is null.
        int hash = super.hashCode();
        hash = 29 * hash + (this.block != null ? this.block.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // Checking the class first means the cast below cannot fail and a request of a different
        // type never matches.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        final StoreBlockRequest other = (StoreBlockRequest) obj;
        // The reference check covers two null blocks; otherwise a null block on this side alone,
        // or unequal blocks, fails.
        if (this.block != other.block && (this.block == null || !this.block.equals(other.block)))
        {
            return false;
        }
        return true;
    }

    @Override
    public <ReturnType> ReturnType accept(RequestVisitor<ReturnType> visitor)
    {
        return visitor.visit(this);
    }  
}
