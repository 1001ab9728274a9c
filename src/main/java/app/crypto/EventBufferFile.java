/*
 * Reads event records from a file made of a header, an index and then AES-encrypted records. The
 * header is ten ints: int 0 is the record count and int 1 is the position of the key in
 * GlobalConfig's secret list. The 8192 index ints hold each record's end offset, counted from the
 * end of the index. The constructor writes a fresh header into short files. readEvents decrypts
 * records in order under an exclusive file lock, using one static buffer shared by all instances.
 */
package app.crypto;

import app.athena.util.AthenaUtil;
import app.athena.core.config.GlobalConfig;

import com.transsion.athena.config.data.model.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;

import org.json.JSONObject;

public class EventBufferFile {

    private File file;
    /**
     * Static, so every instance reads into and writes from the same 32808-byte array.
     */
    private static ByteBuffer indexBuffer;

    public EventBufferFile(String path) {
        file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RandomAccessFile raf = null;
        FileLock fileLock = null;
        FileChannel channel = null;
        if (indexBuffer == null) {
            //header of 10 ints followed by 8192 index ints
            indexBuffer = ByteBuffer.allocate(4 * 10 + 8192 * 4);
        }
        try {
            //first time, init
            if (file.length() < 4096 * 2) {
                raf = new RandomAccessFile(file, "rw");
                channel = raf.getChannel();
                // Blocks until an exclusive lock on the whole file is held, so other processes
                // that also lock it never see a half-written header.
                fileLock = channel.lock();
                indexBuffer.putInt(0, 0);//total index
                int keyIndex = GlobalConfig.getInstance().getCurrentSecret().first;
                indexBuffer.putInt(4, keyIndex);//key index
                // Only every fourth slot is seeded, each with its own step value i: slot 14 gets 4
                // and slot 18 gets 8.
                for (int i = 0; i < 8192; i += 4) {
                    indexBuffer.putInt((10 + i) * 4, i);
                }
                raf.seek(0);
                raf.write(indexBuffer.array());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileLock != null) {
                    fileLock.release();
                }
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String readEvents() {
        StringBuilder stringBuilder = new StringBuilder();
        RandomAccessFile raf = null;
        FileLock fileLock = null;
        FileChannel channel = null;
        List<byte[]> keyList = GlobalConfig.getInstance().getSecrets();
        // With no secrets, the file is left untouched and an empty string is returned.
        if (CollectionUtils.isEmpty(keyList)) {
            AthenaUtil.logger.d("readBuffer passwords is empty");
            return "";
        }
        try {
            raf = new RandomAccessFile(file, "rw");
            channel = raf.getChannel();
            fileLock = channel.lock();

            raf.seek(0);
            raf.read(indexBuffer.array(), 0, indexBuffer.array().length);

            int keyIndex = indexBuffer.getInt(4);
            // An index past the end of the list throws, and the catch below then deletes the file.
            byte[] key = keyList.get(keyIndex);
            if (key != null) {
                AesCipher aesCipher = new AesCipher(key);
                boolean first = true;
                // Records are read back to back from the end of the index. Record 0 is entry 0
                // bytes long, and record i is entry i minus entry i-1; with entries 100 and 250 it
                // reads 100 and then 150 bytes.
                for (int i = 0; i < indexBuffer.getInt(0); i++) {
                    byte[] bytes;
                    if (i == 0) {
                        bytes = new byte[indexBuffer.getInt((10 + i) * 4)];
                        raf.read(bytes, 0, bytes.length);
                    } else {
                        bytes = new byte[indexBuffer.getInt((10 + i) * 4) - indexBuffer.getInt((10 + i - 1) * 4)];
                        raf.read(bytes, 0, bytes.length);
                    }
                    // The bytes are read before decrypting, so a record that fails decryption or
                    // validation is skipped without moving where the next one starts.
                    bytes = aesCipher.decryptBytes(bytes);
                    if (bytes == null) {
                        continue;
                    }
                    String record = new String(bytes);
                    boolean valid = false;
                    try {
                        JSONObject jsonObject = new JSONObject(record);
                        if (jsonObject.has("tid") && jsonObject.has("event")) {
                            valid = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (valid) {
                        if (!first) {
                            stringBuilder.append("\n");
                        }
                        stringBuilder.append(record);
                        first = false;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here deletes the file and returns the records joined before it.
            e.printStackTrace();
            file.delete();
        } finally {
            try {
                if (fileLock != null) {
                    fileLock.release();
                }
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

}
