/*
 * Wraps another request handler with encryption. storeBlock encrypts each block with the default
 * algorithm and prepends a header: a 16-bit format version, the length-prefixed UTF-8 algorithm
 * name, and the length-prefixed IV. It then passes the result to the wrapped handler.
 * retrieveBlock fetches through that same handler, parses the header, picks the algorithm by its
 * stored name and decrypts with the shared key. A block stored under a former default stays
 * readable while the table still maps its name.
 */
package org.gallelia.miladex.crypto;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.gallelia.miladex.crypto.encryption.IAlgorithm;
import org.gallelia.miladex.filesystem.block.RawBlock;
import org.gallelia.miladex.filesystem.identifier.UniqueBlockIdentifier;
import org.gallelia.miladex.internal.requests.addressed.AddressedRequestHandler;
import org.gallelia.miladex.networking.UniquePeerIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides block encryption.
 */
public class BlockEncryptionLayer implements AddressedRequestHandler<UniquePeerIdentifier> {
    private static final Logger log = LoggerFactory.getLogger(BlockEncryptionLayer.class);
    /**
     * Key handed to every encrypt and decrypt call in both directions.
     */
    private final byte[] m_key;
    private final Map<String, IAlgorithm> m_algorithms;
    private final IAlgorithm m_defaultAlg;
    /**
     * Written into each stored header; the constructor guarantees it is a key of m_algorithms.
     */
    private final String m_defaultAlgName;
    /**
     * Handler that actually moves the encrypted bytes; both interface methods delegate to it.
     */
    private final AddressedRequestHandler<UniquePeerIdentifier> m_arh;
    
    public BlockEncryptionLayer(final byte[] key,
            final Map<String, IAlgorithm> algorithms,
            final String defaultAlgorithmName,
            final AddressedRequestHandler<UniquePeerIdentifier> arh) {
        m_key = key;
        m_algorithms = algorithms;
        m_defaultAlgName = defaultAlgorithmName;
        if (null == key) {
            throw new IllegalArgumentException("Key must not be null");
        }
        if (null == m_algorithms) {
            throw new IllegalArgumentException("Algorithms table must not be null");
        }
        // Checking here means storeBlock can never meet an unresolvable default algorithm.
        if (!m_algorithms.containsKey(defaultAlgorithmName)) {
            throw new IllegalArgumentException("Algorithms table must define default algorithm");
        }
        m_defaultAlg = algorithms.get(defaultAlgorithmName);
        m_arh = arh;
    }
    
    // Interface methods.
    
    @Override
    public ListenableFuture<RawBlock> retrieveBlock(UniquePeerIdentifier peer,
            final UniqueBlockIdentifier blockId) {
        // A failure while reading or decrypting fails the returned future, as in storeBlock.
        return Futures.transform(m_arh.retrieveBlock(peer, blockId), new AsyncFunction<RawBlock, RawBlock>() {
            @Override
            public ListenableFuture<RawBlock> apply(RawBlock stored) throws Exception {
                // Read the header that storeBlock writes: format version, algorithm name, IV.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(stored.toBytes()));
                // The version field is read only to advance the stream; any value is accepted.
                dis.readShort();
                // Unsigned read matches the writeShort in storeBlock, so lengths 0 to 65535
                // round-trip. For example, a 3-byte name gives a header of 2 version bytes, 2
                // length bytes and then 3 name bytes.
                byte[] nameBytes = new byte[dis.readUnsignedShort()];
                dis.readFully(nameBytes);
                String name = new String(nameBytes, "UTF-8");
                // The header, not the default, picks the algorithm.
                IAlgorithm alg = m_algorithms.get(name);
                if (alg == null) {
                    log.error("Block {} names unknown algorithm {}", blockId, name);
                    // Throwing inside the AsyncFunction fails the future returned to the caller.
                    throw new IOException("Unknown algorithm " + name);
                }
                byte[] iv = new byte[dis.readUnsignedShort()];
                dis.readFully(iv);
                // On a ByteArrayInputStream, available() is exactly the bytes left, so the
                // ciphertext is everything after the IV.
                byte[] ciphertext = new byte[dis.available()];
                dis.readFully(ciphertext);
                return Futures.immediateFuture(new RawBlock(alg.decrypt(m_key, iv, ciphertext)));
            }
        });
    }
    
    @Override
    public ListenableFuture<Void> storeBlock(UniquePeerIdentifier peer, UniqueBlockIdentifier blockId, RawBlock block) {
        // Having to do this manually is kinda annoying.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Write the format version (for forwards compatability checking.)
            dos.writeShort(0x00);
            // Write the algorithm name, length-prefixed.
            byte[] nameBytes = m_defaultAlgName.getBytes("UTF-8");
            // Only the low 16 bits are written, so name and IV lengths must fit in 16 bits to
            // parse back.
            dos.writeShort(nameBytes.length);
            // Writing straight to baos keeps the order, because DataOutputStream does not buffer
            // and has already passed its bytes through.
            baos.write(nameBytes);
            // Generate the IV and write it, length-prefixed.
            byte[] iv = m_defaultAlg.generateInitializationVector();
            dos.writeShort(iv.length);
            baos.write(iv);
            // Write the encrypted bytes.
            baos.write(m_defaultAlg.encrypt(m_key, iv, block.toBytes()));
            // Store the result.
            return m_arh.storeBlock(peer, blockId, new RawBlock(baos.toByteArray()));
        } catch (IAlgorithm.CryptoOperationFailureException ex) {
            // Failures become failed futures, so callers handle them like any other storage
            // failure.
            log.error("Cryptographic failure", ex);
            return Futures.immediateFailedFuture(ex);
        } catch (IOException ex) {
            log.error("I/O exception", ex);
            return Futures.immediateFailedFuture(ex);
        }
    }
}
