package org.gallelia.miladex.crypto.encryption;

/**
 * An "Algorithm" which does no encryption at all; data is passed through unchanged.
 */
public class NoneAlgorithm implements IAlgorithm {
    @Override
    public byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        // Returns the same array, so caller changes show in both. The key and iv are ignored and
        // may be null.
        return data;
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
        return data;
    }

    @Override
    public byte[] generateInitializationVector() throws CryptoOperationFailureException {
        // Empty, since no IV is used.
        return new byte[0];
    }
}
