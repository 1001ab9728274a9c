/*
 * Encrypts UTF-8 strings with a caller-supplied RSA public key, given as Base64 X.509 data,
 * building the PKCS#1 cipher once on first use.
 */
package app.crypto.impl;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import app.crypto.base.CipherBase;

public class RsaPublicEncryptor extends CipherBase {
    private final byte[] publicKeyBytes;
    private Cipher cipher;

    public RsaPublicEncryptor(String publicKey) {
        this.publicKeyBytes = Base64.decode(publicKey, Base64.NO_WRAP);
    }

    public byte[] encrypt(String data) throws Exception {
        byte[] bufferToEncrypt = data.getBytes("UTF-8");
        if (cipher == null) {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            Cipher mCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            mCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            cipher = mCipher;
        }

        // A single doFinal call, so the input is limited by the key size: a 2048-bit key takes at
        // most 245 bytes.
        return cipher.doFinal(bufferToEncrypt);
    }

}
