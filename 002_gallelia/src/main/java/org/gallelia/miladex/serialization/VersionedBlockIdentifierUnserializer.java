/*
 * Decodes a versioned block identifier from a fixed 36 bytes: 16 for the volume UUID, 16 for the
 * device UUID and 4 for the block number. Unlike the unique identifier, it carries no hash.
 */
package org.gallelia.miladex.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unserializer for converting from byte streams to VersionedBlockIdentifiers.
 * On disk, the format is two UUIDs followed by an integer block number.
 */
public class VersionedBlockIdentifierUnserializer implements Unserializer<VersionedBlockIdentifier, InputStream> {
    private static final Logger log = LoggerFactory.getLogger(VersionedBlockIdentifierUnserializer.class);
    
    @Override
    public VersionedBlockIdentifier unserialize(InputStream input) throws UnserializeFailedException {
        try {
            DataInputStream dis = new DataInputStream(input);

            // Arguments are evaluated left to right, so each UUID takes its most significant long
            // first, and a stream shorter than 36 bytes fails with an I/O error that is logged and
            // wrapped.
            UUID volume = new UUID(dis.readLong(), dis.readLong());
            UUID device = new UUID(dis.readLong(), dis.readLong());
            int blockNumber = dis.readInt();

            return new VersionedBlockIdentifier(volume, device, blockNumber);
        } catch (IOException ex) {
            log.warn("Unable to deserialize VersionedBlockIdentifier", ex);
            throw new UnserializeFailedException("Unable to deserialize VersionedBlockIdentifier", ex);
        }
    }
    
}
