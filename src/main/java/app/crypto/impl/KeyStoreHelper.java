/*
 * Makes sure an RSA key pair under the alias "crypto" exists in the Android keystore, creating it
 * the first time it is needed. A synchronized singleton gives callers one helper; ensureKeyPair
 * first looks the alias up and only generates a pair when that lookup did not find it, using
 * KeyPairGeneratorSpec before API 23 and KeyGenParameterSpec from API 23 on.
 */
package app.crypto.impl;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

import app.athena.util.AthenaUtil;

public class KeyStoreHelper {
    private static KeyStoreHelper instance;

    private KeyStoreHelper() {
    }

    public synchronized static KeyStoreHelper getInstance() {
        if (instance == null) {
            instance = new KeyStoreHelper();
        }
        return instance;
    }

    public boolean ensureKeyPair(Context context) {
        // A failed keystore lookup leaves this false, so generation is tried anyway.
        boolean containsAlias = false;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            containsAlias = ks.containsAlias("crypto");
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
        }
        if (containsAlias) {
            return true;
        }

        // Create new key if needed
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The self-signed certificate is valid from now for 100 years.
        end.add(Calendar.YEAR, 100);
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("crypto")
                        .setSubject(new X500Principal("CN=crypto"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                kpg.initialize(spec);
            } else {
                // The key may only encrypt and decrypt, with PKCS#1 padding, which matches the
                // RSA/ECB/PKCS1Padding cipher in KeyStoreRsaCipher.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("crypto", (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT));
                builder.setCertificateSubject(new X500Principal("CN=crypto"))
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setCertificateSerialNumber(BigInteger.valueOf(1337))
                        .setCertificateNotBefore(start.getTime())
                        .setCertificateNotAfter(end.getTime());
                kpg.initialize(builder.build());
            }

            // Generating stores the pair in the keystore under the alias, so the returned pair is
            // not kept. The method returns true on success and false, with a logged error, on any
            // failure.
            kpg.generateKeyPair();
            return true;
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            return false;
        }
    }


}
