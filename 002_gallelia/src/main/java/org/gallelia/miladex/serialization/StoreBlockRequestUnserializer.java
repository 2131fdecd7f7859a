/*
 * Decodes a store-block request laid out as a one-byte frame id, the unique block identifier to
 * store under, a four-byte big-endian length and that many raw block bytes. This is the same
 * layout that block-retrieved responses use. All fields are read strictly in stream order through
 * one position, because the DataInputStream wrapper and the identifier unserializer share the
 * unbuffered input.
 */
package org.gallelia.miladex.serialization;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.networking.messages.requests.StoreBlockRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unserializer for StoreBlockRequest messages.
 */
public class StoreBlockRequestUnserializer implements Unserializer<StoreBlockRequest, InputStream> {
    private static final Logger log = LoggerFactory.getLogger(StoreBlockRequestUnserializer.class);
    
    private final Unserializer<UniqueBlockIdentifier, InputStream> m_ubiUnserializer;
    
    public StoreBlockRequestUnserializer(Unserializer<UniqueBlockIdentifier, InputStream> ubiUnserializer) {
        m_ubiUnserializer = ubiUnserializer;
    }
    
    @Override
    public StoreBlockRequest unserialize(InputStream input) throws UnserializeFailedException {
        try {
            DataInputStream dis = new DataInputStream(input);
            
            byte frameId = dis.readByte();
            
            UniqueBlockIdentifier ubi = m_ubiUnserializer.unserialize(input);
            
            // The length comes from the stream, so it is validated and honoured by readBlockData
            // rather than used to allocate an array directly.
            int length = dis.readInt();

            byte[] data = readBlockData(dis, length);

            RawBlock block = new RawBlock(data);

            return new StoreBlockRequest(block, ubi, frameId);
        } catch (IOException ex) {
            log.warn("Unable to unserialize StoreBlockRequest", ex);
            throw new UnserializeFailedException("Unrecoverable I/O error occurred", ex);
        }
    }

    /**
     * A negative length is rejected. The buffer starts at no more than 8192 bytes and grows only
     * as data arrives, so a length of 1,000,000 on a stream holding 10 bytes fails with
     * EOFException after copying those 10 bytes.
     */
    private static byte[] readBlockData(DataInputStream dis, int length) throws IOException, UnserializeFailedException {
        if (length < 0) {
            throw new UnserializeFailedException("Invalid block length " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int read = dis.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }    
}
