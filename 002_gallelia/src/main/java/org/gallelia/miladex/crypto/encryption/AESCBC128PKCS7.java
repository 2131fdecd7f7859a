/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS7 padding, using the Bouncy
 * Castle lightweight cipher API, and generates random 16-byte IVs. encrypt and decrypt both
 * delegate to processBytes, which builds a new padded cipher on each call, so no cipher state
 * carries over between calls. Failures from the library are wrapped in
 * CryptoOperationFailureException. These include a wrong key or IV length, a truncated ciphertext
 * and bad padding.
 */
package org.gallelia.miladex.crypto.encryption;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESCBC128PKCS7 implements IAlgorithm {

    private final static Logger log = LoggerFactory.getLogger(AESCBC128PKCS7.class);

    /**
     * @param encrypt True to encrypt, False if decrypting
     * @param key     byte[16]
     * @param iv      byte[16]
     * @param data    byte[]
     * @throws org.gallelia.miladex.crypto.encryption.IAlgorithm.CryptoOperationFailureException
     */
    public byte[] processBytes(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws CryptoOperationFailureException {
        try {
            // AESEngine would also accept 24- or 32-byte keys, so this check is what holds the
            // class to 128-bit keys.
            if (key.length != 16) {
                throw new DataLengthException("Key must be 16 bytes (128 bits) in length");
            }
            // CBC needs an IV exactly one AES block long, which is 16 bytes.
            if (iv.length != 16) {
                throw new DataLengthException("IV must be 16 bytes (128  bits) in length");
            }
            KeyParameter keyParam = new KeyParameter(key);
            CipherParameters cipherParams = new ParametersWithIV(keyParam, iv);
            BlockCipherPadding padding = new PKCS7Padding();
            // Padding wraps CBC, which wraps the raw AES block engine.
            BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), padding);
            cipher.reset();
            cipher.init(encrypt, cipherParams);
            // create an output buffer large enough for the result.
            byte[] buffer = new byte[cipher.getOutputSize(data.length)];
            // Whole blocks may be written here, but the last block is held back for doFinal. For
            // example, 20 input bytes write 16 here, and 16 bytes input writes nothing yet.
            int len = cipher.processBytes(data, 0, data.length, buffer, 0);
            // On encrypt, doFinal pads the remainder. The 4 leftover bytes of a 20-byte input get
            // 12 bytes of 0x0C, giving 32 in total. On decrypt, it checks and strips the padding.
            len += cipher.doFinal(buffer, len);
            // trim to the number of bytes actually produced
            byte[] out = new byte[len];
            // getOutputSize overestimates on decrypt: 32 ciphertext bytes reserve 32, but only 20
            // may remain after unpadding.
            System.arraycopy(buffer, 0, out, 0, len);
            return out;
        } catch (DataLengthException ex) {
            // On decrypt this also covers ciphertext whose length is not a multiple of 16.
            throw new CryptoOperationFailureException(ex);
        } catch (IllegalStateException ex) {
            throw new CryptoOperationFailureException(ex);
        } catch (InvalidCipherTextException ex) {
            // Raised when the padding is invalid, typically because of a wrong key or IV or
            // corrupted ciphertext.
            throw new CryptoOperationFailureException(ex);
        }
    }

    /**
     * @param key  byte[16]
     * @param iv   byte[16]
     * @return byte[]
     * @throws org.gallelia.miladex.crypto.encryption.IAlgorithm.CryptoOperationFailureException
     */
    @Override
    public byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws CryptoOperationFailureException {
        return processBytes(true, key, iv, data);
    }

    /**
     * @param key  byte[16]
     * @param iv   byte[16]
     * @throws org.gallelia.miladex.crypto.encryption.IAlgorithm.CryptoOperationFailureException
     */
    @Override
    public byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws CryptoOperationFailureException {
        return processBytes(false, key, iv, data);
    }

    /**
     * @return byte[16]
     * @throws org.gallelia.miladex.crypto.encryption.IAlgorithm.CryptoOperationFailureException
     */
    @Override
    public byte[] generateInitializationVector() throws CryptoOperationFailureException {
        // The IV size matches the AES block size that processBytes requires.
        byte[] iv = new byte[16];
        try {
            // The named SHA1PRNG provider must exist in the runtime, or NoSuchAlgorithmException
            // is raised.
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
        } catch (NoSuchAlgorithmException ex) {
            log.error("No such algorithm", ex);
            throw new CryptoOperationFailureException(ex);
        }
        return iv;
    }
}
