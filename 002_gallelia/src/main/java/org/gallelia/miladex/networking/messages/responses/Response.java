/*
 * Abstract base for replies; it passes the frame id up to Message and makes each subclass
 * implement visitor dispatch.
 */
package org.gallelia.miladex.networking.messages.responses;

import org.gallelia.miladex.networking.messages.Message;

public abstract class Response extends Message{
    public Response(byte frameId){
        super(frameId);
    }
    
    public abstract <ReturnType> ReturnType accept(ResponseVisitor<ReturnType> visitor);
}
