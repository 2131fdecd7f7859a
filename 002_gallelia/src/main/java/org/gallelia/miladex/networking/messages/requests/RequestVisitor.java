/*
 * Double-dispatch target, with one visit method for each request type.
 */
package org.gallelia.miladex.networking.messages.requests;

public interface RequestVisitor<ReturnType>
{
    public ReturnType visit(RetrieveBlockRequest rbr);
    public ReturnType visit(StoreBlockRequest sbr);
}
