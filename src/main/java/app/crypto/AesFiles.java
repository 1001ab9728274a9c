/*
 * Whole files are written and read in one piece through AesCipher. Event texts are sent as Base64
 * strings, so encrypt and decrypt must be given the same key and pi. Every failure is logged and
 * turned into a null result or a skipped write; none is thrown to the caller.
 */
package app.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.athena.util.AthenaUtil;

/**
 * Encrypted files and event texts, all through AesCipher. A pi of -1 means no secret yet: the
 * text is kept plain.
 */
public class AesFiles {

    public static void writeFile(String path, String text, byte[] key) {
        byte[] data = new AesCipher(key).encryptString(text);
        // A failed encryption writes nothing, so any existing file at the path stays as it was.
        if (data == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            // Opening the stream truncates an existing file, so a failed write can leave an empty
            // or partial file.
            out = new FileOutputStream(path);
            out.write(data);
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
        } finally {
            close(out);
        }
    }

    /**
     * Returns null when the file is missing or can't be decrypted.
     */
    public static String readFile(File file, byte[] key) {
        if (!file.isFile()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // The file is read whole into one array sized from its length.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            byte[] plain = new AesCipher(key).decryptBytes(data);
            return plain != null ? new String(plain, "UTF-8") : null;
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            return null;
        } finally {
            close(in);
        }
    }

    public static String encrypt(String text, byte[] key, int pi) {
        // With pi -1 the key is never used, so it may be null here.
        if (pi == -1) {
            return text;
        }
        byte[] data = new AesCipher(key).encryptString(text);
        // NO_WRAP leaves out line breaks, so each encrypted event stays on one line.
        return data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : null;
    }

    public static String decrypt(String text, byte[] key, int pi) {
        if (pi == -1) {
            return text;
        }
        try {
            // Input that is not valid Base64 makes decode throw; this is caught below and returns
            // null.
            byte[] plain = new AesCipher(key).decryptBytes(Base64.decode(text, Base64.NO_WRAP));
            return plain != null ? new String(plain, "UTF-8") : null;
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Close errors are logged and not passed on, so they never replace the result of a read or
     * write.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
        }
    }
}
