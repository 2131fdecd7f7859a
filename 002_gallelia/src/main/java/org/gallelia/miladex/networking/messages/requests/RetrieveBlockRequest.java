/*
 * Request to fetch a block by its identifier. It adds no fields or equality of its own, and accept
 * routes to the retrieve overload of visit.
 */
package org.gallelia.miladex.networking.messages.requests;

import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;

public class RetrieveBlockRequest extends BlockRequest
{
    public RetrieveBlockRequest(UniqueBlockIdentifier blockId, Byte frameId)
    {
        super(blockId, frameId);
    }

    @Override
    public <ReturnType> ReturnType accept(RequestVisitor<ReturnType> visitor)
    {
        return visitor.visit(this);
    }  
}
