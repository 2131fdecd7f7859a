/*
 * Base visitor in which every overload throws UnsupportedOperationException. Subclasses override
 * only the reply types they handle, and visiting any other type fails at once.
 */
package org.gallelia.miladex.networking.messages.responses;

public class DefaultResponseVisitor<ReturnType> implements ResponseVisitor<ReturnType>{

    /**
     * Declared to return ReturnType so each visit can return this call, but it never returns
     * normally.
     */
    private ReturnType defaultVisit(){
        throw new UnsupportedOperationException("Method not implemented.");
    }
    
    @Override
    public ReturnType visit(BlockStoredResponse bsr){
        return defaultVisit();
    }

    @Override
    public ReturnType visit(BlockNotStoredResponse bnsr) {
        return defaultVisit();
    }

    @Override
    public ReturnType visit(BlockRetrievedResponse brr) {
        return defaultVisit();
    }

    @Override
    public ReturnType visit(ConnectionFailedResponse connectionRefusedResponse) {
        return defaultVisit();
    }
    
}
