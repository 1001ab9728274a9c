/*
 * Encrypts strings with AES-256 in CBC mode and exposes the key material so it can travel with the
 * ciphertext. The first encrypt call creates a random key, and the cipher picks a random IV;
 * packKeyAndIv only works after that call.
 */
package app.crypto.impl;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.base.CipherBase;

public class AesEncryptor extends CipherBase {
    private Cipher cipher;
    private SecretKeySpec secretKey;
    private byte[] iv;

    public byte[] packKeyAndIv() throws Exception {
        // Throws until encrypt has run at least once, since the key and IV are only set there.
        if (iv == null || secretKey == null || secretKey.getEncoded() == null) {
            throw new Exception("no valid key info");
        }

        byte[] key = secretKey.getEncoded();

        if (key.length != 32 || iv.length != 16) {
            throw new Exception("key length is not valid");
        }
        // The 48-byte layout puts the key in bytes 0 to 31 and the IV in bytes 32 to 47.
        byte[] keyInfo = new byte[48];
        System.arraycopy(key, 0, keyInfo, 0, 32);
        System.arraycopy(iv, 0, keyInfo, 32, 16);
        return keyInfo;
    }

    public byte[] encrypt(String data) throws Exception {
        byte[] bufferToEncrypt = data.getBytes(StandardCharsets.UTF_8);
        if (cipher == null) {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            SecretKey secret = keyGen.generateKey();

            Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mCipher.init(Cipher.ENCRYPT_MODE, secret);

            secretKey = new SecretKeySpec(secret.getEncoded(), "AES");
            // The IV is read from the initialised cipher; every later call on this instance reuses
            // the same key and IV.
            iv = mCipher.getIV();
            cipher = mCipher;
        }

        return cipher.doFinal(bufferToEncrypt);
    }
}
