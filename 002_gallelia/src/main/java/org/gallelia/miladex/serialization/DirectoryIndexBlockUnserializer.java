package org.gallelia.miladex.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.gallelia.miladex.filesystem.block.DirectoryIndexBlock;
import org.gallelia.miladex.filesystem.identifier.VersionedBlockIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unserializer which converts byte streams into DirectoryIndexBlocks. Defines
 * the on-disk format of the block.
 * In particular, the format is that of a short which defines the number of
 * records in the data, followed by each record. Each record consists of a
 * string followed by a versioned block identifier as defined for their
 * respective unserializers.
 */
public class DirectoryIndexBlockUnserializer implements Unserializer<DirectoryIndexBlock, InputStream> {
    private static final Logger log = LoggerFactory.getLogger(DirectoryIndexBlockUnserializer.class);
    
    private final Unserializer<VersionedBlockIdentifier, InputStream> vbiUnserialzer;
    private final Unserializer<String, InputStream> stringUnserializer;
    
    public DirectoryIndexBlockUnserializer(
            Unserializer<VersionedBlockIdentifier, InputStream> vbiUnserialzer, 
            Unserializer<String, InputStream> stringUnserializer) {
        this.vbiUnserialzer = vbiUnserialzer;
        this.stringUnserializer = stringUnserializer;
    }
    
    @Override
    public DirectoryIndexBlock unserialize(InputStream input) throws UnserializeFailedException {
        try {
            DataInputStream dis = new DataInputStream(input);
            
            // The count is a signed big-endian 16-bit short. A count of zero, or one with the top
            // bit set, reads as zero or less and yields an empty block with nothing more consumed.
            int numRecords = dis.readShort();
            
            DirectoryIndexBlock dib = new DirectoryIndexBlock();
            for (int i = 0; i < numRecords; i++) {
                // Java evaluates arguments left to right, so each record's name string is read
                // before its identifier, matching the record layout.
                dib.addFile(stringUnserializer.unserialize(input), vbiUnserialzer.unserialize(input));
            }
            
            return dib;
        } catch (IOException ex) {
            // Only I/O errors are logged here. Nested unserializers throw
            // UnserializeFailedException, which passes through unchanged.
            log.warn("Unable to unserialize DirectoryIndexBlock", ex);
            throw new UnserializeFailedException("Unable to unserialize DirectoryIndexBlock", ex);
        }
    }    
}
