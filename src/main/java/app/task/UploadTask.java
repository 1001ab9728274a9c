/*
 * execute takes the text to send from the payload, or else decrypts it from the first file with
 * AthenaConfig.aesKey. It writes the text as the body of one POST request. Only a 200 answer
 * deletes the files. Any other code, a missing text or an exception returns false and leaves the
 * files on disk.
 */
package app.task;

import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.athena.util.AthenaUtil;
import app.crypto.AesFiles;
import com.transsion.athena.config.data.model.AthenaConfig;

/**
 * POSTs a track file's text, or an event payload, to the tid's URL and deletes the files once the
 * server answers 200.
 */
public class UploadTask extends PriorityTask<Boolean> {
  private final int tid;
  private final String payload;
  private final File[] files;
  private final String url;

  /**
   * A single track file whose decrypted content is the body.
   */
  public UploadTask(int tid, File file, String url) {
    this(tid, null, new File[] {file}, url);
  }

  /**
   * When payload is set, the files are not read and are only deleted after a 200 answer.
   */
  public UploadTask(int tid, String payload, File[] files, String url) {
    this.tid = tid;
    this.payload = payload;
    this.files = files;
    this.url = url;
  }

  @Override public Boolean execute() {
    // readFile returns null for a missing or undecryptable file, and no request is made then.
    String text = payload != null ? payload : AesFiles.readFile(files[0], AthenaConfig.aesKey);
    if (text == null) {
      return false;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      OutputStream out = connection.getOutputStream();
      out.write(text.getBytes("UTF-8"));
      out.close();
      // Reading the response code completes the request and blocks until the server answers.
      int code = connection.getResponseCode();
      AthenaUtil.logger.d("upload tid = " + tid + " code = " + code);
      if (code != HttpURLConnection.HTTP_OK) {
        return false;
      }
      // The results of the deletes are ignored; the task returns true even if a file stays on
      // disk.
      for (File file : files) {
        FileManager.deleteFile(file);
      }
      return true;
    } catch (Exception e) {
      AthenaUtil.logger.e(Log.getStackTraceString(e));
      return false;
    } finally {
      if (connection != null) {
        // Runs on every path once a connection is open, including failures.
        connection.disconnect();
      }
    }
  }
}
