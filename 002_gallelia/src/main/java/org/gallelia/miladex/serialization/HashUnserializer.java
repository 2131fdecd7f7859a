/*
 * Decodes a Hash written as an algorithm name, a single ':' byte, and then the raw digest. The
 * name is read by the injected string unserializer, so it carries that format's length prefix. The
 * algorithm is looked up by name, and both a missing colon and an unknown name fail before any
 * digest bytes are read.
 */
package org.gallelia.miladex.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.miladex.crypto.Hash.Algorithm;

public class HashUnserializer implements Unserializer<Hash, InputStream> {
    private final Unserializer<String, InputStream> m_su;
    
    public HashUnserializer(Unserializer<String, InputStream> su) {
        m_su = su;
    }
    
    @Override
    public Hash unserialize(InputStream input) throws UnserializeFailedException {
        try {
            String hashName = m_su.unserialize(input);
            // read() returns -1 at end of stream, which is not ':' and so is reported as a missing
            // colon rather than as an I/O error.
            int readByte = input.read();
            if (readByte != ':') {
                throw new UnserializeFailedException("Colon character missing from hash.");
            }
            Algorithm algorithm = Algorithm.byName(hashName);
            // byName gives null for an unrecognised name, so it is checked before algorithm.length
            // is used.
            if (algorithm == null) {
                throw new UnserializeFailedException(String.format("Unrecognised hash type with name '%s'", hashName));
            }
            // The digest size comes from the named algorithm, not from the stream. A stream that
            // ends before the whole digest fails with EOFException.
            byte[] data = new byte[algorithm.length];
            new DataInputStream(input).readFully(data);
            return new Hash(algorithm, data);
        } catch (IOException e) {
            throw new UnserializeFailedException(e);
        }
    }    
}
