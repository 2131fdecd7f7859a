/*
 * Visitor base whose visit methods all throw UnsupportedOperationException, so subclasses override
 * only the request types they handle and the rest fail at once.
 */
package org.gallelia.miladex.networking.messages.requests;

public class DefaultRequestVisitor<ReturnType> implements RequestVisitor<ReturnType>
{

    private ReturnType defaultVisit()
    {        
        throw new UnsupportedOperationException("Method not implemented.");
    }
    
    @Override
    public ReturnType visit(RetrieveBlockRequest rbr)
    {
        return defaultVisit();
    }

    @Override
    public ReturnType visit(StoreBlockRequest sbr)
    {
        return defaultVisit();
    }    
}
