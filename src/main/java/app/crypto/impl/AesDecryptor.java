/*
 * Decrypts AES in CBC mode with PKCS5 padding, using a key and IV fixed at construction.
 */
package app.crypto.impl;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.base.CipherBase;

public class AesDecryptor extends CipherBase {
    private final byte[] key;
    private final byte[] iv;
    private Cipher decryptCipher;

    public AesDecryptor(byte[] key, byte[] iv) throws IOException {
        this.key = key;
        this.iv = iv;

        // The key must be 16, 24 or 32 bytes (AES-128, 192 or 256) and the IV exactly 16 bytes;
        // anything else throws a bare IOException.
        if (this.key.length != 16 && this.key.length != 24 && this.key.length != 32) {
            throw new IOException();
        }

        if (this.iv.length != 16) {
            throw new IOException();
        }
    }

    public byte[] decrypt(byte[] data) throws Exception {
        // The cipher is built on first use and reused; doFinal returns it to its initialised
        // state, so each call decrypts one whole message with the same IV.
        if (decryptCipher == null) {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            decryptCipher = cipher;
        }
        return decryptCipher.doFinal(data);
    }
}
