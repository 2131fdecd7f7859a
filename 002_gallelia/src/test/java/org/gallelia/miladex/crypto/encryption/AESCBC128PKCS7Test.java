/*
 * Checks that encryption rejects a key or IV of any length other than 16 bytes by throwing
 * CryptoOperationFailureException.
 */
package org.gallelia.miladex.crypto.encryption;

import static org.junit.Assert.fail;

import org.junit.Test;

public class AESCBC128PKCS7Test {

    @Test
    public void keyOrIvOfOtherThanSixteenBytesFails() throws Exception {
        AESCBC128PKCS7 aes = new AESCBC128PKCS7();
        byte[] data = "data".getBytes("UTF-8");
        // Two cases, each with one bad length: a 32-byte key with a 16-byte IV, and a 16-byte key
        // with an 8-byte IV.
        for (byte[][] keyAndIv : new byte[][][] {{new byte[32], new byte[16]}, {new byte[16], new byte[8]}}) {
            try {
                aes.encrypt(keyAndIv[0], keyAndIv[1], data);
                fail("accepted a key of " + keyAndIv[0].length + " and an IV of " + keyAndIv[1].length + " bytes");
            } catch (IAlgorithm.CryptoOperationFailureException expected) {
            }
        }
    }
}
