/*
 * Decodes a request to retrieve a block, laid out as a one-byte frame id followed by the unique
 * block identifier of the wanted block. The frame id is read through a DataInputStream wrapper and
 * the identifier from the raw stream; the wrapper does not buffer, so the identifier begins right
 * after that byte. I/O failures are logged and rethrown as UnserializeFailedException.
 */
package org.gallelia.miladex.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.networking.messages.requests.RetrieveBlockRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unserializer for retrieve block request messages.
 */
public class RetrieveBlockRequestUnserializer implements Unserializer<RetrieveBlockRequest, InputStream> {
    private static final Logger log = LoggerFactory.getLogger(RetrieveBlockRequestUnserializer.class);
    
    private final Unserializer<UniqueBlockIdentifier, InputStream> m_ubiUnserializer;
    
    public RetrieveBlockRequestUnserializer(Unserializer<UniqueBlockIdentifier, InputStream> m_ubiUnserializer) {
        this.m_ubiUnserializer = m_ubiUnserializer;
    }
    
    @Override
    public RetrieveBlockRequest unserialize(InputStream input) throws UnserializeFailedException {
        try {
            DataInputStream dis = new DataInputStream(input);
            
            byte frameId = dis.readByte();
            // Errors inside the identifier unserializer arrive already wrapped and pass through
            // without this class's log line.
            UniqueBlockIdentifier ubi = m_ubiUnserializer.unserialize(input);        
            
            return new RetrieveBlockRequest(ubi, frameId);
        } catch (IOException ex) {
            log.warn("Unable to unserialize RetrieveBlockRequest", ex);
            throw new UnserializeFailedException("Unrecoverable I/O error occurred", ex);
        }
    }    
}
