/*
 * Robolectric tests of the crypto classes. AesEncryptor and AesDecryptor are checked through the
 * packed key and IV, AesCipher by a round trip, and RsaPublicEncryptor against a JDK private key.
 * EventBufferFile is checked on a file it creates and on one laid out by hand. Before each test
 * the remote config store is pointed at its own dir and key. The secrets helper writes the "p"
 * list that EventBufferFile and GlobalConfig read the secrets from.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import app.config.store.RemoteConfigStore;
import app.crypto.impl.AesDecryptor;
import app.crypto.impl.AesEncryptor;
import app.crypto.impl.RsaPublicEncryptor;
import com.transsion.core.CoreUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    static final byte[] SECRET = "fedcba9876543210".getBytes();
    private File dir;

    @Before
    public void setUp() {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        RemoteConfigStore store = RemoteConfigStore.getInstance();
        // Clears the store's dirReady flag, which a previous test may have left set, before the
        // dir name changes.
        store.dirReady = false;
        store.setDirName("crypto");
        store.setKey("0123456789abcdef".getBytes());
    }

    /**
     * The argument is inserted into the "p" array as raw JSON, so an empty string stores a config
     * without secrets.
     */
    private static void secrets(String list) {
        RemoteConfigStore.getInstance().writeConfig("{\"global_config\":{\"pd\":-1,\"th\":1,\"once\":true,"
                + "\"version\":1,\"npt\":-1,\"rt\":0,\"dd\":false,\"p\":[" + list + "]},\"app_config_list\":[]}");
    }

    @Test
    public void aesEncryptorKeyAndIvDecrypt() throws Exception {
        AesEncryptor encryptor = new AesEncryptor();
        byte[] data = encryptor.encrypt("hello");
        byte[] packed = encryptor.packKeyAndIv();
        // The packed bytes are split here into 32 bytes of key and the next 16 bytes of IV.
        AesDecryptor decryptor = new AesDecryptor(Arrays.copyOfRange(packed, 0, 32),
                Arrays.copyOfRange(packed, 32, 48));
        assertEquals("hello", new String(decryptor.decrypt(data), "UTF-8"));
        // One pack taken after a second message still reads both messages.
        byte[] second = encryptor.encrypt("second message");
        packed = encryptor.packKeyAndIv();
        decryptor = new AesDecryptor(Arrays.copyOfRange(packed, 0, 32), Arrays.copyOfRange(packed, 32, 48));
        assertEquals("hello", new String(decryptor.decrypt(data), "UTF-8"));
        assertEquals("second message", new String(decryptor.decrypt(second), "UTF-8"));

        AesCipher cipher = new AesCipher(SECRET);
        assertEquals("hi", new String(cipher.decryptBytes(cipher.encryptString("hi")), "UTF-8"));
    }

    @Test
    public void aesRejectsBadKeysAndEarlyPacking() throws Exception {
        try {
            // A 10-byte key must be rejected with an IOException.
            new AesDecryptor(new byte[10], new byte[16]);
            fail();
        } catch (IOException expected) {
        }
        try {
            // Packing before any encrypt call must throw.
            new AesEncryptor().packKeyAndIv();
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void rsaPublicEncryptorMatchesThePrivateKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key is passed as NO_WRAP Base64 of its encoded form. The decrypt below uses
        // PKCS1 padding, so the encryptor must produce that padding.
        byte[] data = new RsaPublicEncryptor(Base64.encodeToString(pair.getPublic().getEncoded(),
                Base64.NO_WRAP)).encrypt("hi");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("hi", new String(cipher.doFinal(data), "UTF-8"));
    }

    @Test
    public void eventBufferFileReadsValidChunks() throws Exception {
        secrets("\"0123456789abcdef\",\"fedcba9876543210\"");
        File created = new File(dir, "new.buf");
        new EventBufferFile(created.getPath());
        // A header of 10 ints plus 8192 offset ints: 40 + 32,768 = 32,808 bytes.
        assertEquals(4 * 10 + 8192 * 4, created.length());
        RandomAccessFile raf = new RandomAccessFile(created, "r");
        raf.seek(4);
        // With two secrets stored, the index of the newest one is 1, the same as getCurrentSecret
        // gives for a two-entry list.
        assertEquals(1, raf.readInt());
        raf.close();

        // The null entry is laid out as a chunk that does not decrypt.
        String[] events = {"{\"tid\":1,\"event\":\"a\"}", "{\"x\":1}", null, "{\"tid\":1,\"event\":\"b\"}"};
        // The layout is the same as a created file: int 0 holds the event count, 4, and the int at
        // byte 4 holds the secret index, 1. The end offset of chunk i goes at byte (10 + i) × 4,
        // so chunk 0 ends at byte 40 and chunk 3 at byte 52.
        ByteBuffer header = ByteBuffer.allocate(4 * 10 + 8192 * 4);
        header.putInt(0, events.length);
        header.putInt(4, 1);
        // SECRET is the entry at index 1 of the stored list, which matches the index written into
        // the header.
        AesCipher cipher = new AesCipher(SECRET);
        File laidOut = new File(dir, "events.buf");
        raf = new RandomAccessFile(laidOut, "rw");
        raf.seek(header.capacity());
        int end = 0;
        for (int i = 0; i < events.length; i++) {
            byte[] chunk = events[i] != null ? cipher.encryptString(events[i]) : new byte[5];
            raf.write(chunk);
            // Offsets are counted from the end of the header, so the first offset is the length of
            // chunk 0, not that length plus the header size.
            end += chunk.length;
            header.putInt((10 + i) * 4, end);
        }
        raf.seek(0);
        raf.write(header.array());
        raf.close();
        // Only the first and last chunks are expected, joined by a newline. The second chunk
        // decrypts but is dropped, along with the 5-byte one. Reading must not delete the file.
        assertEquals(events[0] + "\n" + events[3], new EventBufferFile(laidOut.getPath()).readEvents());
        assertTrue(laidOut.exists());

        secrets("");
        // With no secrets stored, the index in the header has no key, and readEvents gives an
        // empty string.
        assertEquals("", new EventBufferFile(laidOut.getPath()).readEvents());
    }
}
