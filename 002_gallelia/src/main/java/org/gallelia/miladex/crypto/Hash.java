package org.gallelia.miladex.crypto;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.gallelia.util.ISerializableToBytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides hashing with automatic (de-)serialization functionality. This
 * particular implementation uses {@link java.security.MessageDigest}.
 */
public class Hash implements ISerializableToBytes {
    private static final Logger log = LoggerFactory.getLogger(Hash.class);
    
    /**
     * An enum of the different digest functions provided by this algorithm.
     */
    public static enum Algorithm {
        SHA1("SHA-1", 20),
        
        SHA256("SHA-256", 32);
        
        private final Logger log = LoggerFactory.getLogger(getClass());
        
        private static final Map<String, Algorithm> s_byName = new HashMap<String, Algorithm>();
        
        static {
            // This fill runs in a static block because enum constructors cannot touch static
            // fields. By this point all constants already exist.
            for (Algorithm a : values()) {
                s_byName.put(a.name, a);
            }
        }
        
        public static Algorithm byName(String name) {
            // The map is keyed by the digest name, not the constant name: byName("SHA-256") finds
            // SHA256, while byName("SHA256") returns null.
            return s_byName.get(name);
        }
        
        public final String name;
        /**
         * This is the digest size in bytes: 20 for SHA-1 and 32 for SHA-256.
         */
        public final int length;
        
        private final MessageDigestFactory digestFunctionFactory;
        private static interface MessageDigestFactory {
            public MessageDigest build();
        }
        
        Algorithm(String name, int length) {
            this.name = name;
            this.length = length;
            // A new MessageDigest is built for each computation because the instances hold running
            // state.
            this.digestFunctionFactory = new MessageDigestFactory() {
                @Override
                public MessageDigest build() {
                    try {
                        return MessageDigest.getInstance(name);
                    } catch (NoSuchAlgorithmException ex) {
                        // This exception type signifies an invalid algorithm, without
                        // a particular algorithm name. Which, since this is an enum,
                        // that cannot be valid. We should fail hard rather than try
                        // to recover from this.
                        log.error("Unable to instantiate hash algorithm", ex);
                        // This is unchecked, so callers of compute need no throws clause.
                        throw new RuntimeException("Unable to instantiate hash algorithm: " + name);
                    }
                }
            };
        }
        
        @Override
        public String toString() {
            return Objects.toStringHelper(this).addValue(name).toString();
        }
    }
    
    public final Algorithm m_algorithm;
    public final byte[] m_bytes;
    
    public Hash(Algorithm alg, byte[] bytes) {
        // The array is kept as given, not copied. It must not be modified afterwards, because
        // equals and hashCode read its contents.
        m_algorithm = alg;
        m_bytes = bytes;
    }
    
    /**
     * Computes a hash for the given data using the requested algorithm.
     * 
     * @param alg The algorithm to use.
     * @param bytes The data to hash.
     * @return The computed hash.
     */
    public static Hash compute(Algorithm alg, byte[] bytes) {
        return new Hash(alg, alg.digestFunctionFactory.build().digest(bytes));
    }
    
    /**
     * Computes a hash for the given string (encoded as UTF-8) using the requested
     * algorithm.
     * 
     * @param algorithm The algorithm to use.
     * @param input The string to hash.
     * @return The computed hash.
     */
    public static Hash compute(Algorithm algorithm, String input) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            return compute(algorithm, input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            // This should never occur.
            log.error("Unsupported string encoding", ex);
            throw new RuntimeException("Unsupported string encoding");
        }
    }
    
    // Interface methods.
    
    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder(m_bytes.length * 2);
        for (byte b : m_bytes) {
            // The Formatter treats a negative byte as unsigned here, so (byte) -1 prints as "FF".
            // The output is always two uppercase digits per byte.
            hex.append(String.format("%02X", b));
        }
        return Objects.toStringHelper(this)
                .addValue(m_algorithm)
                .addValue(hex.toString())
                .toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof Hash) {
            Hash other = (Hash) obj;
            // Equality compares the array contents, not the reference. hashCode below uses the
            // same two parts, so equal hashes get equal codes.
            return Objects.equal(m_algorithm, other.m_algorithm)
                    && Arrays.equals(m_bytes, other.m_bytes);
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(m_algorithm) + Arrays.hashCode(m_bytes);
    }
    
    /**
     * Serializes this hash object to a byte array. The format is:
     * <pre>{@code
     *  [u16:length|string:algorithmName]:[raw data]
     * }</pre>
     * (without the brackets.)
     * 
     * @return The serialized object.
     */
    @Override
    public byte[] toBytes() {
        try {
            byte[] nameUTF8 = m_algorithm.name.getBytes("UTF-8");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            // Worked example for SHA-256: a 2-byte length of 7, then "SHA-256", then ':', then 32
            // digest bytes, for 42 bytes in total.
            daos.writeShort(nameUTF8.length);
            baos.write(nameUTF8);
            // The ':' comes after the length-prefixed name, so a reader must skip one byte before
            // the raw digest.
            baos.write((byte) ':');
            baos.write(m_bytes);
            return baos.toByteArray();
        } catch (UnsupportedEncodingException ex) {
            // This should never be thrown.
            log.error("UTF-8 encoding not available.", ex);
            throw new RuntimeException("UTF-8 encoding not available.");
        } catch (IOException ex) {
            // Neither should this...
            log.error("ByteArrayOutputStream broke.", ex);
            throw new RuntimeException("ByteArrayOutputStream broke.");
        }
    }
    
    public static class HashBuilder {
        private Algorithm algorithm;
        private byte[] bytes;
        
        public HashBuilder() {}
        
        /**
         * This starts from the given hash's fields, sharing its byte array.
         */
        public HashBuilder(Hash h) {
            algorithm = h.m_algorithm;
            bytes = h.m_bytes;
        }
        
        public HashBuilder algorithm(Algorithm algorithm) {
            this.algorithm = algorithm;
            return this;
        }
        
        public HashBuilder bytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }
        
        public Hash build() {
            // build throws NullPointerException unless both the algorithm and the bytes are set.
            Preconditions.checkNotNull(algorithm);
            Preconditions.checkNotNull(bytes);
            return new Hash(algorithm, bytes);
        }
    }
}
