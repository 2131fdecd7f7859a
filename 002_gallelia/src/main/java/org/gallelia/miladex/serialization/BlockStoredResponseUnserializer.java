/*
 * Decodes a block-stored acknowledgement made of a one-byte frame id followed by the unique block
 * identifier of the stored block. The frame id goes through a DataInputStream wrapper and the
 * identifier is read from the raw stream; the wrapper does not buffer, so the identifier starts
 * right after that byte. I/O failures are logged and rethrown as UnserializeFailedException.
 */
package org.gallelia.miladex.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.networking.messages.responses.BlockStoredResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unserializer for BlockStoredResponse.
 */
public class BlockStoredResponseUnserializer implements Unserializer<BlockStoredResponse, InputStream> {
    private static final Logger log = LoggerFactory.getLogger(BlockStoredResponseUnserializer.class);
    
    private final Unserializer<UniqueBlockIdentifier, InputStream> ubiu;

    public BlockStoredResponseUnserializer(Unserializer<UniqueBlockIdentifier, InputStream> ubiu) {
        this.ubiu  = ubiu;
    }
    
    @Override
    public BlockStoredResponse unserialize(InputStream input) throws UnserializeFailedException {  
        try {
            DataInputStream dis = new DataInputStream(input);        
            
            byte frameId = dis.readByte();            
            // Must come after the frame id; reversing the two reads would misparse the identifier.
            UniqueBlockIdentifier ubi = ubiu.unserialize(input);

            return new BlockStoredResponse(ubi, frameId);
        } catch (IOException ex) {
            log.warn("Unable to unserialize BlockStoredResponse", ex);
            throw new UnserializeFailedException("Unrecoverable I/O error occurred", ex);
        }
    }    
}
