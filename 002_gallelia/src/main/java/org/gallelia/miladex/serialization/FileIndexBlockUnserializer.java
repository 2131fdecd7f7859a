package org.gallelia.miladex.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.gallelia.miladex.filesystem.block.FileIndexBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unserializer which converts byte streams into FileIndexBlocks. Defines
 * the on-disk format of the block.
 * In particular, the format is that of a short which defines the number of
 * records in the data, followed by each record as defined by their respective
 * unserializers.
 */
public class FileIndexBlockUnserializer implements Unserializer<FileIndexBlock, InputStream> {
    private static final Logger log = LoggerFactory.getLogger(FileIndexBlockUnserializer.class);
    
    final Unserializer<UniqueBlockIdentifier, InputStream> ubiUnserializer;

    public FileIndexBlockUnserializer(Unserializer<UniqueBlockIdentifier, InputStream> ubiUnserializer) {
        this.ubiUnserializer = ubiUnserializer;
    }
    
    @Override
    public FileIndexBlock unserialize(InputStream input) throws UnserializeFailedException {
        try {
            DataInputStream dis = new DataInputStream(input);
            
            // The count is a signed big-endian 16-bit short. A zero count, or one with the top bit
            // set, yields an empty block with no records read.
            int numRecords = dis.readShort(); 
            
            FileIndexBlock fib = new FileIndexBlock();
            for (int i = 0; i < numRecords; i++) {
                // Record i in the stream becomes position i, so positions 0 to n-1 follow the
                // written order.
                fib.setBlock(i, ubiUnserializer.unserialize(input));
            }
            
            return fib;
        } catch (IOException ex) {
           // Failures from the per-record unserializer pass through without this log line.
           log.warn("Unable to unserialize FileIndexBlock", ex);
            throw new UnserializeFailedException("Unable to unserialize FileIndexBlock", ex);
        }
    }
    
}
