/*
 * Encrypts and decrypts small byte arrays with RSA and PKCS#1 padding, using the keystore pair
 * that KeyStoreHelper creates under "crypto". The constructor asks for the pair but ignores the
 * result; each call then loads its key afresh and throws if the key is missing. Each direction
 * builds its Cipher on first use and reuses it afterwards.
 */
package app.crypto.impl;

import android.content.Context;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.Cipher;

import app.crypto.base.CipherBase;

public class KeyStoreRsaCipher extends CipherBase {
    private Cipher publicKeyCipher;
    private Cipher privateKeyCipher;

    public KeyStoreRsaCipher(Context context) {
        KeyStoreHelper keyStoreHelper = KeyStoreHelper.getInstance();
        // The result is not checked here; a failed generation shows up later as a thrown "key not
        // created" exception.
        keyStoreHelper.ensureKeyPair(context);
    }

    private static PrivateKey getPrivateKey() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return (PrivateKey) ks.getKey("crypto", null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing certificate makes getCertificate return null, and the resulting exception is
     * caught, so the method returns null.
     */
    private static PublicKey getPublicKey() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Certificate cert = ks.getCertificate("crypto");
            return cert.getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] encryptWithPublicKey(byte[] plText) throws Exception {
        PublicKey publicKey = getPublicKey();
        if (publicKey != null) {
            // Later calls reuse the cipher bound to the key loaded the first time; the fresh
            // lookup only decides whether to throw.
            if (publicKeyCipher == null) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                publicKeyCipher = cipher;
            }
            return publicKeyCipher.doFinal(plText);
        } else {
            throw new Exception("key not created, please try later");
        }
    }

    public byte[] decryptWithPrivateKey(byte[] encText) throws Exception {
        PrivateKey privateKey = getPrivateKey();
        if (privateKey != null) {
            if (privateKeyCipher == null) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                privateKeyCipher = cipher;
            }
            return privateKeyCipher.doFinal(encText);
        } else {
            throw new Exception("key not created, please try later");
        }
    }
}
