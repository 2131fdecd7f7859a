/*
 * Reply signalling a failed connection, built with frame id 0 and holding no other data.
 */
package org.gallelia.miladex.networking.messages.responses;

public class ConnectionFailedResponse extends Response{

    
    public ConnectionFailedResponse(){
        super((byte) 0);
    }
    
    @Override
    public <ReturnType> ReturnType accept(ResponseVisitor<ReturnType> visitor){
        return visitor.visit(this);
    }
    
}
