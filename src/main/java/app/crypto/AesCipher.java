/*
 * Holds one AES/CBC/PKCS5Padding encryptor and one decryptor, both built from a single key and the
 * fixed IV in AthenaConfig.IV, and reuses them. doFinal returns a cipher to its initialised state,
 * so every call starts from that same IV. If construction fails, a cipher is left null or
 * uninitialised. In that case, and whenever doFinal throws, the methods return null.
 */
package app.crypto;

import com.transsion.athena.config.data.model.AthenaConfig;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private Cipher encryptor;

    private Cipher decryptor;

    /**
     * A key that is not 16, 24 or 32 bytes long makes init throw, and the exception is only
     * printed.
     */
    public AesCipher(byte[] keyBytes) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(AthenaConfig.IV));
            decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(AthenaConfig.IV));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] encryptString(String origin) {
        byte[] result = null;
        if (encryptor != null) {
            try {
                result = encryptor.doFinal(origin.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public byte[] encryptBytes(byte[] originBytes) {
        byte[] result = null;
        if (encryptor != null) {
            try {
                result = encryptor.doFinal(originBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public byte[] decryptBytes(byte[] bytes) {
        byte[] result = null;
        if (decryptor != null) {
            try {
                // A wrong key or damaged data usually fails the padding check, which is caught
                // here and yields null.
                result = decryptor.doFinal(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
