/*
 * Keeps one encrypted configuration file in a named folder under the app's files directory,
 * reached through a lazily created shared instance. setDirName must run first. Until it gets a
 * non-empty name, readConfig returns null and writeConfig does nothing. After that, both check the
 * folder through ensureDir and pass the file path and the key from setKey to AesFiles.
 * decodeBuiltinText does not touch that state.
 */
package app.config.store;

import app.crypto.AesFiles;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.transsion.athena.config.data.model.CollectionUtils;
import com.transsion.core.CoreUtil;

import java.io.File;

public class RemoteConfigStore {

    /**
     * Volatile so the double-checked locking in getInstance never returns a partly constructed
     * instance.
     */
    private static volatile RemoteConfigStore instance;
    private byte[] key;
    private String dirPath;
    private String configFilePath;
    /**
     * Caches whether the folder is known to exist. setDirName clears it so that a new path gets
     * checked.
     */
    @VisibleForTesting
    public boolean dirReady;

    public static RemoteConfigStore getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigStore.class) {
                if (instance == null) {
                    instance = new RemoteConfigStore();
                }
            }
        }
        return instance;
    }

    private RemoteConfigStore() {
    }

    /**
     * Checks the disk only while dirReady is false. An existing folder counts as ready. Otherwise
     * the result of mkdirs decides, so a failed create is tried again on the next call.
     */
    private boolean ensureDir() {
        if (!dirReady) {
            File dirFile = new File(dirPath);
            dirReady = true;
            if (!dirFile.exists()) {
                dirReady = dirFile.mkdirs();
            }
        }
        return dirReady;
    }

    public void setDirName(@NonNull String dirName) {
        if (TextUtils.isEmpty(dirName)) {
            return;
        }
        dirPath = CoreUtil.getContext().getFilesDir() + File.separator + dirName + File.separator;
        dirReady = false;
        // configFilePath changes only when the folder exists, so after a failed mkdirs it keeps
        // its earlier value, possibly null.
        if (ensureDir()) {
            configFilePath = dirPath + "remote_config.cfg";
        }
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    // Hex-decodes the text, then maps each byte b to 222 - b.
    @NonNull
    public String decodeBuiltinText() {
        byte[] originData = CollectionUtils.decodeHex(
                "63D4BEBEBC7ABCA4BC6A796B6AB06B766A6C7D706B6B756F70B07B6F71A4A5AEBCB2D4BEBEBC6ABCA4BC7A6BB16A796B6AB06B767D72726A6C65B07B6F71BCB2D4BEBEBC6FBCA4BC7A6BB06B767D72726A6C65B07B6F71BCB2D4BEBEBC7BBCA4BCAF726F777B6F7078AF68AAAF696E726F7D7A7B6F7078BCB2D4BEBEBC77BCA4BCAF726F777B6F7078AF68ADAF6B797B6C796ABCB2D4BEBEBC69BCA4BCAF7D6A7679707DAF7B76797B736E6F75706AAF68ACAF696E726F7D7ABCB2D4BEBEBC787BBCA4BC68AEAC7BBCB2D4BEBEBC787ABCA4BC68AEAC7ABCB2D4BEBEBC7879BCA4BC68AEAC79BCB2D4BEBEBC7568BCA4BC7D7C7B7A79787776757473AD71706F6EBCB2D4BEBEBC67BCA4BCABA7ADA899A99B9CAD9CA5A6AC9BAEABA9AEADAB99A9ACADA8A79D9D98A9AA9DBCD461D4D4");
        // The byte cast keeps only the low eight bits, so results wrap modulo 256. new String then
        // decodes them with the platform default charset.
        if (originData == null) {
            return "";
        }
        for (int i = 0; i < originData.length; i++) {
            originData[i] = (byte) (222 - (char) originData[i]);
        }
        return new String(originData);
    }

    @Nullable
    public String readConfig() {
        if (TextUtils.isEmpty(dirPath)) {
            return null;
        }
        if (ensureDir()) {
            return AesFiles.readFile(new File(configFilePath), key);
        }
        return null;
    }

    public void writeConfig(String text) {
        if (TextUtils.isEmpty(dirPath)) {
            return;
        }
        if (ensureDir()) {
            AesFiles.writeFile(configFilePath, text, key);
        }
    }

}
