/*
 * Base class for requests; accept calls the visitor method that matches the concrete subclass and
 * returns its result.
 */
package org.gallelia.miladex.networking.messages.requests;

import org.gallelia.miladex.networking.messages.Message;

public abstract class Request extends Message
{
    public Request(Byte frameId)
    {
        super(frameId);
    }
    
    public abstract <ReturnType> ReturnType accept(RequestVisitor<ReturnType> visitor);
}
