/*
 * Reply carrying a retrieved raw block along with the block identifier and frame id it answers.
 * Equality and hashing build on the inherited ones and add the block. accept routes the object to
 * the visitor's BlockRetrievedResponse overload.
 */
package org.gallelia.miladex.networking.messages.responses;

import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;

public class BlockRetrievedResponse extends BlockResponse{
    public final RawBlock block;

    public BlockRetrievedResponse(RawBlock block, UniqueBlockIdentifier blockId, byte frameId){
        super(blockId, frameId);

        this.block = block;
    }


    @Override
    public int hashCode() {
        // Mixes the inherited hash with the block's hash. For example, an inherited hash of 5 and
        // a block hash of 2 give 37*5+2 = 187; a null block adds 0.
        int hash = super.hashCode();
        hash = 37 * hash + (this.block != null ? this.block.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final BlockRetrievedResponse other = (BlockRetrievedResponse) obj;
        // Blocks match when both are null, when they are the same reference, or when equals says
        // they are equal.
        if (this.block != other.block && (this.block == null || !this.block.equals(other.block))) {
            return false;
        }
        return true;
    }
    
    @Override
    public <ReturnType> ReturnType accept(ResponseVisitor<ReturnType> visitor){
        return visitor.visit(this);
    }
}
