/*
 * Visitor over the four reply types, with one overload each, so callers can branch on a reply's
 * type without casts.
 */
package org.gallelia.miladex.networking.messages.responses;

public interface ResponseVisitor<ReturnType> {
    public ReturnType visit(BlockStoredResponse bsr);
    public ReturnType visit(BlockNotStoredResponse bnsr);
    public ReturnType visit(BlockRetrievedResponse brr);
    public ReturnType visit(ConnectionFailedResponse connectionRefusedResponse);
}
