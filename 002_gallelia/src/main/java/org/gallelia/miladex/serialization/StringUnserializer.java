/*
 * Decodes a string as a two-byte unsigned big-endian length from 0 to 65535, followed by exactly
 * that many bytes decoded as UTF-8; any failure, including early end of stream, becomes
 * UnserializeFailedException.
 */
package org.gallelia.miladex.serialization;

import java.io.DataInputStream;
import java.io.InputStream;

public class StringUnserializer implements Unserializer<String, InputStream> {
    @Override
    public String unserialize(InputStream input) throws UnserializeFailedException {
        try {
            DataInputStream dos = new DataInputStream(input);
            int length = dos.readUnsignedShort();
            byte[] data = new byte[length];
            dos.readFully(data);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            throw new UnserializeFailedException(e);
        }
    }    
}
