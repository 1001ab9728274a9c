/*
 * Runs under Robolectric with the in-memory keystore provider put in place before each test, and
 * checks two things. Bytes encrypted by KeyStoreRsaCipher's public-key call must come back
 * unchanged from its private-key call. KeyStoreHelper.ensureKeyPair must create the "crypto" entry
 * on its first call and keep that same key on a second call.
 */
package app.crypto.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.keystore.AndroidKeyStoreStub;

import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreRsaCipherTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registering again gives each test a fresh, empty store, which the alias check at the
        // start of the second test relies on.
        AndroidKeyStoreStub.register();
    }

    @Test
    public void publicKeyEncryptsPrivateKeyDecrypts() throws Exception {
        KeyStoreRsaCipher cipher = new KeyStoreRsaCipher(context);
        byte[] text = "secret".getBytes("UTF-8");
        assertArrayEquals(text, cipher.decryptWithPrivateKey(cipher.encryptWithPublicKey(text)));
    }

    @Test
    public void ensureKeyPairMakesTheKeyOnceAndKeepsIt() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertTrue(!ks.containsAlias("crypto"));
        assertTrue(KeyStoreHelper.getInstance().ensureKeyPair(context));
        java.security.Key key = ks.getKey("crypto", null);
        assertTrue(KeyStoreHelper.getInstance().ensureKeyPair(context));
        // The key read before the second ensureKeyPair call must still equal the stored one
        // afterwards, so a repeated call must not generate a new pair.
        assertTrue(key.equals(ks.getKey("crypto", null)));
    }
}
