/*
 * Reply reporting that a block was not stored, carrying the block identifier and frame id; accept
 * hands it to the visitor's BlockNotStoredResponse overload.
 */
package org.gallelia.miladex.networking.messages.responses;

import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;

public class BlockNotStoredResponse extends BlockResponse{
    public BlockNotStoredResponse(UniqueBlockIdentifier blockId, byte frameId){
        super(blockId, frameId);
    }

    @Override
    public <ReturnType> ReturnType accept(ResponseVisitor<ReturnType> visitor){
        return visitor.visit(this);
    }
}
