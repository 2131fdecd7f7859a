/*
 * Reply acknowledging that a block was stored, identified by block id and frame id; accept hands
 * it to the visitor's BlockStoredResponse overload.
 */
package org.gallelia.miladex.networking.messages.responses;

import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;

public class BlockStoredResponse extends BlockResponse {
    public BlockStoredResponse(UniqueBlockIdentifier blockId, byte frameId){
        super(blockId, frameId);
    }

    @Override
    public <ReturnType> ReturnType accept(ResponseVisitor<ReturnType> visitor){
        return visitor.visit(this);
    }
}
