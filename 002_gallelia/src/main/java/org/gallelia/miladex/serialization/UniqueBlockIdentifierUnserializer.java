/*
 * Decodes a unique block identifier: a volume UUID and a device UUID of 16 bytes each, a four-byte
 * block number, and then a Hash read by the injected hash unserializer. That makes 36 fixed bytes
 * before the variable-length hash. I/O failures are logged and wrapped.
 */
package org.gallelia.miladex.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unserializes from input streams to UniqueBlockIdentifiers.
 */
public class UniqueBlockIdentifierUnserializer implements Unserializer<UniqueBlockIdentifier, InputStream> {
    private static final Logger log = LoggerFactory.getLogger(UniqueBlockIdentifierUnserializer.class);
            
    final Unserializer<Hash, InputStream> hu;
    
    public UniqueBlockIdentifierUnserializer(Unserializer<Hash, InputStream> hu) {
        this.hu = hu;
    }

    @Override
    public UniqueBlockIdentifier unserialize(InputStream input) throws UnserializeFailedException {
        try {
            DataInputStream dos = new DataInputStream(input);
            // Java evaluates arguments left to right, so the first long read becomes the most
            // significant half of each UUID and the volume comes before the device.
            UUID volume = new UUID(dos.readLong(), dos.readLong());
            UUID device = new UUID(dos.readLong(), dos.readLong());
         
            int blockNum = dos.readInt();
            
            Hash h = hu.unserialize(input);
 
            return new UniqueBlockIdentifier(volume, device, blockNum, h);
        } catch (IOException ex) {
            log.warn("UniqueBlockIdentifier unserialization failed", ex);
            throw new UnserializeFailedException(ex);
        }
    }
}
