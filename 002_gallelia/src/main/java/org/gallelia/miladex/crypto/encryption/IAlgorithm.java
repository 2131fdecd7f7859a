/*
 * Common contract for symmetric ciphers that take a key, IV and data, plus IV generation.
 * Implementations report failures through the nested checked CryptoOperationFailureException, so
 * callers deal with one exception type.
 */
package org.gallelia.miladex.crypto.encryption;

public interface IAlgorithm {
    byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws CryptoOperationFailureException;

    byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws CryptoOperationFailureException;

    byte[] generateInitializationVector() throws CryptoOperationFailureException;

    static class CryptoOperationFailureException extends Exception {

        private static final long serialVersionUID = -1958808586493338687L;

        public CryptoOperationFailureException(Throwable cause) {
            super(cause);
        }

        public CryptoOperationFailureException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
